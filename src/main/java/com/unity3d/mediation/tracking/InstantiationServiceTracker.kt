/*
 * Both methods only write an info line to the mediation Logger; the client tests match these
 * texts, so changing them breaks those tests.
 */
package com.unity3d.mediation.tracking

import com.unity3d.mediation.logger.Logger

/**
 * Records the instantiation service's failed requests and invalid responses.
 */
class InstantiationServiceTracker {
    fun trackRequestFailure(adUnitId: String, url: String, statusCode: Int) =
        Logger.info("Request for ad unit $adUnitId to $url failed with http status $statusCode")

    fun trackInvalidResponse(adUnitId: String) =
        Logger.info("Invalid response for ad unit $adUnitId")
}
