/*
 * Holds the mediation's exception types; AdInitFailedException carries only a message.
 */
package com.unity3d.mediation.exceptions

object MediationExceptions {
    class AdInitFailedException(message: String) : Exception(message)
}
