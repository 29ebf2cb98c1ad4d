/*
 * Privacy laws that key the consent maps given to the service.
 */
package com.unity3d.mediation.mediationadapter.privacy

enum class AdapterDataPrivacyLaw { GDPR, CCPA, PIPL_AD_PERSONALIZATION, PIPL_DATA_TRANSPORT }
