/*
 * Gathers device, display, network, locale and runtime facts from Android system services for the
 * mediation SDK. Build values, display metrics, the device type and whether the Unity player class
 * can be loaded are captured once at construction. Connectivity, language and orientation are
 * re-read on every call. The user agent is looked up lazily and cached after its first non-empty
 * result. collectDeviceInfo bundles everything into a DeviceInfo, while getBasicDeviceInfo returns
 * only build and connectivity fields, and constructing an instance logs the SDK version.
 */
package com.unity3d.mediation.deviceinfo

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.icu.util.ULocale
import android.net.ConnectivityManager
import android.os.Build
import android.security.NetworkSecurityPolicy
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.unity3d.mediation.logger.Logger
import java.util.Locale

/**
 * This class is a collector for device information.
 */
class DeviceInfoCollector(private val context: Context) : DeviceInfoProvider {

    // these values are read once and reused
    private val model = Build.MODEL ?: ""
    private val manufacturer = Build.MANUFACTURER ?: ""
    private val apiLevel = Build.VERSION.SDK_INT
    private val osVersion = Build.VERSION.RELEASE ?: ""
    /**
     * Read from system resources rather than the context; if they are unavailable, density falls
     * back to 1 and each dimension to 1 px.
     */
    private val density = Resources.getSystem()?.displayMetrics?.density ?: 1f
    private val displayHeightPx = Resources.getSystem()?.displayMetrics?.heightPixels ?: 1
    private val displayWidthPx = Resources.getSystem()?.displayMetrics?.widthPixels ?: 1
    /**
     * Empty means not yet resolved; getUserAgent fills it on the first non-empty lookup and
     * returns it on later calls.
     */
    private var userAgent: String = ""
    /**
     * Computed once during construction; context is usable here because constructor properties are
     * assigned before body initializers run.
     */
    private val deviceType = getDeviceType()
    /**
     * True only if the class can be loaded; a ClassNotFoundException yields false.
     */
    private val unityPlayerPresent =
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
            true
        } catch (e: ClassNotFoundException) {
            false
        }

    /**
     * Connectivity, user agent, language and orientation are resolved at call time; every other
     * field comes from values fixed at construction.
     */
    override fun collectDeviceInfo() =
        DeviceInfo(
            manufacturer = manufacturer,
            model = model,
            apiLevel = apiLevel,
            osVersion = osVersion,
            connectivityType = getConnectivityType(),
            displayHeightPx = displayHeightPx,
            displayWidthPx = displayWidthPx,
            userAgent = getUserAgent(),
            language = getLanguage(),
            deviceType = deviceType,
            orientation = orientation
        )

    override fun getBasicDeviceInfo() = BasicDeviceInfo(
        manufacturer = manufacturer,
        model = model,
        apiLevel = apiLevel,
        osVersion = osVersion,
        connectivityType = getConnectivityType()
    )

    /**
     * Re-read on each access so that rotation is reflected; undefined or other configuration
     * values map to OTHER, so this getter never actually returns null.
     */
    override val orientation: ScreenOrientation?
        get() = when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> ScreenOrientation.PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> ScreenOrientation.LANDSCAPE
            else -> ScreenOrientation.OTHER
        }

    override fun getDensity(): Float = density

    override fun isUnityPlayerPresent() = unityPlayerPresent

    /**
     * Returns false when no policy instance is available.
     */
    override fun isCleartextTrafficPermitted(): Boolean =
        NetworkSecurityPolicy.getInstance()?.isCleartextTrafficPermitted ?: false

    /**
     * Converts pixels to dp by dividing by density and truncating, e.g. 2400 px at density 2.75
     * gives 872 dp; a zero density returns raw pixels instead of dividing.
     */
    override fun getDisplayHeightDp(): Int =
        if (density == 0f) displayHeightPx else (displayHeightPx / density).toInt()

    override fun getDisplayWidthDp(): Int =
        if (density == 0f) displayWidthPx else (displayWidthPx / density).toInt()

    /**
     * Queries the connectivity service twice, once inside isWifiConnected and once here; if the
     * service cannot be obtained, the result is OTHER.
     */
    private fun getConnectivityType(): ConnectivityType {
        // check WIFI first
        if (isWifiConnected()) {
            return ConnectivityType.WIFI
        }

        // if not WIFI, check all types
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm?.activeNetworkInfo?.isConnected == true) { // any other connected network counts as cellular
            return ConnectivityType.CELLULAR
        }

        return ConnectivityType.OTHER
    }

    /**
     * True only when the active network exists, is connected and is of Wi-Fi type; a missing
     * service or no active network gives false.
     */
    private fun isWifiConnected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        cm?.activeNetworkInfo?.let {
            if (it.isConnected && it.type == ConnectivityManager.TYPE_WIFI) {
                return true
            }
        }
        return false
    }

    /**
     * Only a non-empty agent is cached, so an empty result is looked up again on the next call;
     * the WebView default is tried first, and the http.agent system property is used when
     * WebSettings throws a RuntimeException.
     */
    private fun getUserAgent(): String {
        if (userAgent.isNotEmpty()) {
            return userAgent
        }

        userAgent = try {
            WebSettings.getDefaultUserAgent(context) ?: ""
        } catch (e: RuntimeException) {
            System.getProperty("http.agent") ?: ""
        }

        return userAgent
    }

    /**
     * Prefers the ICU default locale tag and falls back to the java.util Locale tag only when the
     * ICU tag is null or empty.
     */
    private fun getLanguage(): String =
        ULocale.getDefault()?.toLanguageTag()?.takeIf { it.isNotEmpty() } ?: Locale.getDefault()
            .toLanguageTag() ?: ""

    /**
     * Checks in order: a television UI mode gives TV, a large or bigger screen layout gives
     * TABLET, and a telephony phone type of NONE gives OTHER; everything else, including a missing
     * telephony service, is PHONE.
     */
    private fun getDeviceType(): DeviceType {
        val uiModeType = (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType
        if (uiModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return DeviceType.TV
        }

        // Masks out the screen size bits; -1 when resources are unavailable, which is below every
        // size constant and so never selects TABLET.
        val screenSize = context.resources?.configuration?.screenLayout?.and(Configuration.SCREENLAYOUT_SIZE_MASK) ?: -1
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return DeviceType.TABLET
        }

        return when ((context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.phoneType) {
            TelephonyManager.PHONE_TYPE_NONE -> DeviceType.OTHER
            else -> DeviceType.PHONE
        }
    }

    override fun getSdkVersion() = SDK_VERSION

    /**
     * The same version literal is also written into the instantiation service requests, so both
     * places must change together.
     */
    private companion object {
        const val SDK_VERSION = "1.1.0"
    }

    /**
     * Runs after all property initializers above, logging once per constructed instance.
     */
    init {
        Logger.info("Mediation SDK version: $SDK_VERSION")
    }
}
