/*
 * All messages go to one named logger, so a handler added under that name sees every one.
 */
package com.unity3d.mediation.logger

import java.util.logging.Level

/**
 * The mediation SDK's log, written through java.util.logging.
 */
object Logger {
    private val logger = java.util.logging.Logger.getLogger("com.unity3d.mediation")

    fun info(msg: String) = logger.info(msg)

    fun severe(msg: String, throwable: Throwable) = logger.log(Level.SEVERE, msg, throwable)
}
