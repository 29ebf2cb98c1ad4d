/*
 * Reads the advertising_id secure setting through the context's resolver on every call, without
 * caching, so a value written beforehand is seen.
 */
package com.unity3d.mediation.utilities

import android.content.Context
import android.provider.Settings

class AdvertisingIdProvider(private val context: Context) {
    /**
     * The device's advertising id from the platform setting; null when the device has none.
     */
    fun getAdvertisingId(): String? = Settings.Secure.getString(context.contentResolver, ADVERTISING_ID)

    private companion object {
        const val ADVERTISING_ID = "advertising_id"
    }
}
