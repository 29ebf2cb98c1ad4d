/*
 * Contract for the two service calls, each returning a protobuf response: initialize with privacy
 * consents, and fetchConfiguration for one ad unit with optional bundle id and adapters, where
 * skipIfa leaves out the advertising id.
 */
package com.unity3d.mediation.instantiationservice

import com.unity3d.mediation.instantiationservice.v1.proto.Sdk
import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw

interface InstantiationService {
    fun fetchConfiguration(
        adUnitId: String,
        bundleId: String?,
        adapters: ArrayList<AdapterInfo>?,
        consents: Map<AdapterDataPrivacyLaw, AdapterConsentStatus>,
        skipIfa: Boolean
    ): Sdk.ConfigurationResponse

    fun initialize(consents: Map<AdapterDataPrivacyLaw, AdapterConsentStatus>): Sdk.InitializationResponse
}
