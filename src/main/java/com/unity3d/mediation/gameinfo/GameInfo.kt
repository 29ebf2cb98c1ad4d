/*
 * Supplies the identity fields of requests: the game id exactly as passed, which may be null or
 * empty, the app version from BuildConfig, and an installation id that is a random UUID stored in
 * private shared preferences.
 */
package com.unity3d.mediation.gameinfo

import android.content.Context
import com.ObroNix.NukeEmAll2.BuildConfig
import java.util.UUID

class GameInfo(private val context: Context, private val gameId: String?) {

    fun getGameId() = gameId

    /**
     * Made on first use and kept in the app's preferences, so it stays the same for the installation.
     */
    fun getInstallationId(): String? {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        return preferences.getString(INSTALLATION_ID, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(INSTALLATION_ID, it).apply()
        }
    }

    fun getAppVersion() = BuildConfig.VERSION_NAME

    private companion object {
        const val PREFERENCES_NAME = "com.unity3d.mediation"
        const val INSTALLATION_ID = "installation_id"
    }
}
