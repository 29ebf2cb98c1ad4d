package com.unity3d.mediation

/**
 * Holds the base URL of each service, as its caller gives them.
 */
class DefaultServiceUrlProvider(val serviceUrls: Map<ServiceUrlProvider.ServiceType, String>) : ServiceUrlProvider
