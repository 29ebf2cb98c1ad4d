/*
 * Checks DeviceInfoCollector under Robolectric against values read straight from Build, the system
 * display metrics, Locale and shadowed system services. Most tests change one input by qualifier
 * or shadow and then build a fresh collector; the orientation test reuses one instead. The first
 * test fixes defaults the client test also expects: cellular, phone, portrait and cleartext
 * permitted.
 */
package com.unity3d.mediation.deviceinfo

import android.app.UiModeManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class DeviceInfoCollectorTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun describesTheDevice() {
        val metrics = Resources.getSystem().displayMetrics
        val collector = DeviceInfoCollector(context)

        val info = collector.collectDeviceInfo()

        assertEquals(
            DeviceInfo(
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, Build.VERSION.RELEASE,
                ConnectivityType.CELLULAR, metrics.heightPixels, metrics.widthPixels, info.userAgent,
                Locale.getDefault().toLanguageTag(), DeviceType.PHONE, ScreenOrientation.PORTRAIT
            ),
            info
        )
        assertTrue(info.userAgent.isNotEmpty())
        assertEquals(
            BasicDeviceInfo(info.manufacturer, info.model, info.apiLevel, info.osVersion, info.connectivityType),
            collector.getBasicDeviceInfo()
        )
        assertEquals("1.1.0", collector.getSdkVersion())
        assertFalse(collector.isUnityPlayerPresent())
        assertTrue(collector.isCleartextTrafficPermitted())
    }

    @Test
    fun screenSizeInDpIsPixelsOverDensityOrPixelsAtZeroDensity() {
        // These qualifiers give 360 x 640 dp at xxhdpi, density 3, so 1080 x 1920 px divided by 3
        // gives back 360 and 640.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi")
        val metrics = Resources.getSystem().displayMetrics
        val collector = DeviceInfoCollector(context)
        assertEquals(3f, collector.getDensity())
        assertEquals(640, collector.getDisplayHeightDp())
        assertEquals(360, collector.getDisplayWidthDp())

        // With density set to 0 on the shared metrics, the collector must return the pixel counts
        // unchanged instead of dividing by zero.
        metrics.density = 0f
        // A new collector is built after the edit, so the check holds whether density is read at
        // construction or per call.
        val zeroDensity = DeviceInfoCollector(context)
        assertEquals(metrics.heightPixels, zeroDensity.getDisplayHeightDp())
        assertEquals(metrics.widthPixels, zeroDensity.getDisplayWidthDp())
    }

    @Test
    fun orientationIsReadAgainOnEachAccess() {
        val collector = DeviceInfoCollector(context)
        assertEquals(ScreenOrientation.PORTRAIT, collector.orientation)

        // The same instance must now report landscape, so orientation cannot be cached at
        // construction.
        RuntimeEnvironment.setQualifiers("land")

        assertEquals(ScreenOrientation.LANDSCAPE, collector.orientation)
    }

    @Test
    fun deviceTypeTakesTvThenLargeScreenThenPhoneType() {
        val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_NONE)
        assertEquals(DeviceType.OTHER, DeviceInfoCollector(context).collectDeviceInfo().deviceType)

        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
        assertEquals(DeviceType.PHONE, DeviceInfoCollector(context).collectDeviceInfo().deviceType)

        // The phone type is still GSM, so TABLET here shows screen size outranks phone type; TV
        // mode then outranks both.
        RuntimeEnvironment.setQualifiers("large")
        assertEquals(DeviceType.TABLET, DeviceInfoCollector(context).collectDeviceInfo().deviceType)

        shadowOf(context.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(DeviceType.TV, DeviceInfoCollector(context).collectDeviceInfo().deviceType)
    }

    @Test
    fun connectivityIsWifiThenAnyConnectedNetworkAsCellularElseOther() {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val collector = DeviceInfoCollector(context)
        fun network(type: Int, state: NetworkInfo.State) = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.valueOf(state.name), type, 0, true, state
        )

        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED))
        assertEquals(ConnectivityType.WIFI, collector.getBasicDeviceInfo().connectivityType)

        // A connected network that is not Wi-Fi, here ethernet, still counts as CELLULAR.
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED))
        assertEquals(ConnectivityType.CELLULAR, collector.getBasicDeviceInfo().connectivityType)

        // Wi-Fi that is disconnected counts as nothing, so connection state matters, not only the
        // type.
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED))
        assertEquals(ConnectivityType.OTHER, collector.getBasicDeviceInfo().connectivityType)
    }
}
