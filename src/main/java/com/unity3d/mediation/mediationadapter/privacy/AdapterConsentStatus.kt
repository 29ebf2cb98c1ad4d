/*
 * Three consent states, looked up per privacy law in the consent maps.
 */
package com.unity3d.mediation.mediationadapter.privacy

enum class AdapterConsentStatus { GIVEN, DENIED, UNKNOWN }
