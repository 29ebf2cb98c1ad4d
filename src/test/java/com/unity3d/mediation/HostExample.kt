/*
 * Runs one pass through the library in a Robolectric app: it prints device facts, calls the
 * instantiation service at the given URL, then prints where a tracked view sits on screen. Input
 * comes from JVM system properties, and a property that is left out reaches the code as null. Each
 * service call goes through report, so a failure is printed and the run goes on.
 */
package com.unity3d.mediation

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.google.protobuf.MessageLite
import com.unity3d.mediation.deviceinfo.DeviceInfoCollector
import com.unity3d.mediation.gameinfo.GameInfo
import com.unity3d.mediation.instantiationservice.AdapterInfo
import com.unity3d.mediation.instantiationservice.InstantiationServiceClient
import com.unity3d.mediation.instantiationservice.SessionHolder
import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw
import com.unity3d.mediation.tracking.HttpRequestSender
import com.unity3d.mediation.tracking.InstantiationServiceTracker
import com.unity3d.mediation.utilities.AdvertisingIdProvider
import com.unity3d.mediation.utilities.ViewVisibilityTracker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the part of the app and game engine that load this library, on input given as settings:
 * mvn -B test -Dtest=HostExample -Dservice.url=URL -Dgame.id=ID -Dad.unit.id=ID [-Dadvertising.id=ID]
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // The setting is written before any client exists so AdvertisingIdProvider can read it;
        // without the property it is left untouched.
        System.getProperty("advertising.id")?.let {
            Settings.Secure.putString(context.contentResolver, "advertising_id", it)
        }
        val deviceInfo = DeviceInfoCollector(context)
        println("Device: ${deviceInfo.collectDeviceInfo()}")
        println("Screen: ${deviceInfo.getDisplayWidthDp()} x ${deviceInfo.getDisplayHeightDp()} dp at density ${deviceInfo.getDensity()}, ${deviceInfo.orientation}")
        println("Unity player present: ${deviceInfo.isUnityPlayerPresent()}, cleartext permitted: ${deviceInfo.isCleartextTrafficPermitted()}, SDK ${deviceInfo.getSdkVersion()}")

        val client = InstantiationServiceClient(
            GameInfo(context, System.getProperty("game.id")),
            DefaultServiceUrlProvider(mapOf(ServiceUrlProvider.ServiceType.INSTANTIATION to System.getProperty("service.url"))),
            HttpRequestSender(), SessionHolder(), InstantiationServiceTracker(), AdvertisingIdProvider(context),
            deviceInfo, RetryCounter()
        )
        // Only GDPR is given; the client tests show a law missing from the map is sent as unknown.
        val consents = mapOf(AdapterDataPrivacyLaw.GDPR to AdapterConsentStatus.GIVEN)
        report("initialize") { client.initialize(consents) }
        report("fetchConfiguration") {
            // The package name serves as bundle id, and with skipIfa false the advertising id set
            // above, if any, is sent.
            client.fetchConfiguration(
                System.getProperty("ad.unit.id"), context.packageName,
                arrayListOf(AdapterInfo("example-network", "1.0", "1.0", "", mapOf("placement" to "example"))), consents, false
            )
        }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(view)
        val tracker = ViewVisibilityTracker(view)
        tracker.startTracking()
        shadowOf(Looper.getMainLooper()).idle()
        // The tracker test shows position is null once the view is detached, so this line relies
        // on the view staying attached.
        val position = tracker.position.get()
        println("View: at (${position.screenX}, ${position.screenY}), ${tracker.width} x ${tracker.height} px, ${tracker.visibility}")
    }

    /**
     * Takes the call as a lambda so its exception is caught here. Any result is a MessageLite,
     * shown by class name and size; for example, an empty body gives "returned
     * InitializationResponse of 0 bytes".
     */
    private fun report(call: String, job: () -> MessageLite) = println(
        "$call: " + try {
            job().let { "returned ${it.javaClass.simpleName} of ${it.serializedSize} bytes" }
        } catch (e: Exception) {
            "failed: ${e.message}"
        }
    )
}
