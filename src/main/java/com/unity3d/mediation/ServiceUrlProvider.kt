/*
 * Declares the service kinds a URL provider keys its URLs by.
 */
package com.unity3d.mediation

interface ServiceUrlProvider {
    enum class ServiceType { INSTANTIATION }
}
