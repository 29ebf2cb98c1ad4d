/*
 * One ad network adapter: its name, versions, token and string extras.
 */
package com.unity3d.mediation.instantiationservice

data class AdapterInfo(
    val adNetworkName: String,
    val sdkVersion: String,
    val adapterVersion: String,
    val token: String,
    val extras: Map<String, String>
)
