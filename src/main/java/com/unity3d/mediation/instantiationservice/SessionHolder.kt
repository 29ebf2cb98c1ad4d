/*
 * The id is a random UUID; clients sharing a holder send the same session id.
 */
package com.unity3d.mediation.instantiationservice

import java.util.UUID

/**
 * Holds one session, whose id is made once for this holder.
 */
class SessionHolder {
    val session = Session(UUID.randomUUID().toString())

    class Session(val id: String)
}
