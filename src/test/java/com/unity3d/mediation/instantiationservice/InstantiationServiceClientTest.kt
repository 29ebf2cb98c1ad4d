/*
 * Tests InstantiationServiceClient end to end against a MockWebServer: each test queues responses,
 * calls the client, then takes the recorded requests and parses their bodies as the protobuf
 * request types. The base URL ends in /service, and the checked paths show the client appends
 * v1/initialize or v1/waterfall to it. A handler on the library's logger name captures what the
 * tracker writes. The holder, retry counter and collector are shared by every client a test
 * builds, so ids and retry state carry across calls.
 */
package com.unity3d.mediation.instantiationservice

import android.provider.Settings
import com.unity3d.mediation.DefaultServiceUrlProvider
import com.unity3d.mediation.RetryCounter
import com.unity3d.mediation.ServiceUrlProvider
import com.unity3d.mediation.deviceinfo.DeviceInfoCollector
import com.unity3d.mediation.exceptions.MediationExceptions
import com.unity3d.mediation.gameinfo.GameInfo
import com.unity3d.mediation.instantiationservice.v1.proto.Enums
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk
import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw
import com.unity3d.mediation.tracking.HttpRequestSender
import com.unity3d.mediation.tracking.InstantiationServiceTracker
import com.unity3d.mediation.utilities.AdvertisingIdProvider
import java.io.IOException
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstantiationServiceClientTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets its own server, started in
     * setUp and shut down in tearDown.
     */
    private val server = MockWebServer()
    private val sessionHolder = SessionHolder()
    private val retryCounter = RetryCounter()
    private val deviceInfo = DeviceInfoCollector(context)
    private val consents = mapOf(
        AdapterDataPrivacyLaw.GDPR to AdapterConsentStatus.GIVEN,
        AdapterDataPrivacyLaw.CCPA to AdapterConsentStatus.DENIED
    )
    /**
     * Same name as the library's logger, so getLogger returns that instance and the recorder sees
     * its messages.
     */
    private val log = Logger.getLogger("com.unity3d.mediation")
    private val logged = mutableListOf<String>()
    /**
     * Keeps only the message text; the tracker logs plain strings, so this is their full text.
     */
    private val recorder = object : Handler() {
        override fun publish(record: LogRecord) {
            logged += record.message
        }

        override fun flush() {}

        override fun close() {}
    }
    private lateinit var baseUrl: String

    @Before
    fun setUp() {
        server.start()
        baseUrl = server.url("/service").toString()
        // Removed again in tearDown, so handlers of earlier tests do not pile up on the shared
        // logger.
        log.addHandler(recorder)
    }

    @After
    fun tearDown() {
        log.removeHandler(recorder)
        server.shutdown()
    }

    private fun client(gameId: String = "game-1", url: String = baseUrl) = InstantiationServiceClient(
        GameInfo(context, gameId),
        DefaultServiceUrlProvider(mapOf(ServiceUrlProvider.ServiceType.INSTANTIATION to url)),
        HttpRequestSender(), sessionHolder, InstantiationServiceTracker(), AdvertisingIdProvider(context),
        deviceInfo, retryCounter
    )

    private fun respond(body: ByteArray, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(Buffer().write(body)))

    /**
     * Every fetch asks for unit-1 with one adapter, so all fetches in a test share one retry
     * entry.
     */
    private fun fetch(bundleId: String? = "com.example.game", skipIfa: Boolean = false) = client().fetchConfiguration(
        "unit-1", bundleId,
        arrayListOf(AdapterInfo("network", "1.2", "3.4", "token-1", mapOf("placement" to "p1"))), consents, skipIfa
    )

    @Test
    fun initializePostsTheRequestAndReturnsTheResponse() {
        // If the client returns the parsed response as is, it re-serializes to these same bytes,
        // which the check below compares.
        respond(UNKNOWN_FIELD)

        val response = client().initialize(consents)

        assertArrayEquals(UNKNOWN_FIELD, response.toByteArray())
        val recorded = server.takeRequest()
        assertEquals("/service/v1/initialize", recorded.path)
        assertEquals("application/x-protobuf", recorded.getHeader("Content-Type"))
        val request = Sdk.InitializationRequest.parseFrom(recorded.body.readByteArray())
        assertEquals("game-1", request.appId)
        assertEquals(Enums.Platform.ANDROID, request.platform)
        assertEquals(sessionHolder.session.id, request.sessionId)
        // A GameInfo with a null game id reads the same preferences, so it returns the
        // installation id the client sent.
        assertEquals(GameInfo(context, null).getInstallationId(), request.installationId)
        // GIVEN is sent as GIVEN, DENIED as REFUSED, and a law left out of the map, here PIPL, as
        // UNKNOWN.
        with(request.privacyInformation.lawConsent) {
            assertEquals(Enums.PermissionStatus.PERMISSION_STATUS_GIVEN, gdpr)
            assertEquals(Enums.PermissionStatus.PERMISSION_STATUS_REFUSED, ccpa)
            assertEquals(Enums.PermissionStatus.PERMISSION_STATUS_UNKNOWN, piplPersonalization)
        }
    }

    @Test
    fun initializeFailsOnAnEmptyGameIdAndTracksAFailedRequest() {
        // An empty game id fails before any request is made, so the server counts none.
        assertThrows(MediationExceptions.AdInitFailedException::class.java) { client(gameId = "").initialize(consents) }
        assertEquals(0, server.requestCount)

        // A 500 makes the call throw IOException, and the tracker logs the full URL with the
        // status.
        respond("busy".toByteArray(), 500)
        assertThrows(IOException::class.java) { client().initialize(consents) }
        assertTrue(logged.last().endsWith("$baseUrl/v1/initialize failed with http status 500"))

        // With the server down no status arrives, and the failure is logged with status 0.
        server.shutdown()
        assertThrows(IOException::class.java) { client().initialize(consents) }
        assertTrue(logged.last().endsWith("failed with http status 0"))
    }

    @Test
    fun fetchConfigurationPostsTheRequestAndReturnsTheResponse() {
        Settings.Secure.putString(context.contentResolver, "advertising_id", "ifa-1")
        respond(UNKNOWN_FIELD)
        // Responses are served in queue order, one per request; the second, empty body parses as
        // an empty response.
        respond(ByteArray(0))

        assertArrayEquals(UNKNOWN_FIELD, fetch().toByteArray())
        fetch(bundleId = "", skipIfa = true)

        val recorded = server.takeRequest()
        assertEquals("/service/v1/waterfall", recorded.path)
        val request = Sdk.ConfigurationRequest.parseFrom(recorded.body.readByteArray())
        assertEquals("game-1", request.appId)
        assertEquals("5.6", request.appVersion)
        assertEquals(sessionHolder.session.id, request.sessionId)
        assertEquals("unit-1", request.adUnitId)
        assertEquals("com.example.game", request.bundleId)
        assertEquals(GameInfo(context, null).getInstallationId(), request.installationId)
        assertEquals("ifa-1", request.privacyInformation.ifa)
        assertEquals(Enums.PermissionStatus.PERMISSION_STATUS_REFUSED, request.privacyInformation.lawConsent.ccpa)
        assertEquals(Enums.PermissionStatus.PERMISSION_STATUS_UNKNOWN, request.privacyInformation.lawConsent.piplSharingOutsideChina)
        assertTrue(request.platformInformation.androidInformation.usesClearTextTraffic)
        val info = deviceInfo.collectDeviceInfo()
        with(request.deviceInformation) {
            // apiLevel is a string in the request, so the int is compared via toString.
            assertEquals(listOf(info.manufacturer, info.model, info.apiLevel.toString(), info.osVersion, info.userAgent, info.language),
                listOf(make, model, apiLevel, osVersion, userAgent, language))
            assertEquals(info.displayHeightPx.toLong() to info.displayWidthPx.toLong(), displayHeightPx to displayWidthPx)
            assertEquals(Enums.NetworkType.NETWORK_TYPE_CELLULAR, networkType)
            assertEquals(Enums.DeviceType.DEVICE_TYPE_PHONE, deviceType)
            assertEquals(Enums.DeviceOrientation.PORTRAIT, deviceOrientation)
        }
        with(request.adapterConfigsList.single()) {
            assertEquals(listOf("network", "1.2", "3.4", "token-1"), listOf(adnetworkName, adNetworkSdkVersion, adNetworkAdapterVersion, token))
            assertEquals(mapOf("placement" to "p1"), extraMap)
        }

        // With skipIfa true the ifa is empty though the setting holds ifa-1, and the empty bundle
        // id stays empty.
        val skipped = Sdk.ConfigurationRequest.parseFrom(server.takeRequest().body.readByteArray())
        assertEquals("", skipped.privacyInformation.ifa)
        assertEquals("", skipped.bundleId)
    }

    @Test
    fun notFoundDelaysTheNextFetchOfTheAdUnitUntilASuccess() {
        // The retry key is the base URL followed directly by the ad unit id, with no separator
        // between them.
        val key = baseUrl + "unit-1"
        respond("busy".toByteArray(), 500)
        assertThrows(IOException::class.java) { fetch() }
        // A 500 is not counted: no retry entry is made.
        assertTrue(retryCounter.attempts.isEmpty())

        respond("missing".toByteArray(), 404)
        assertThrows(IOException::class.java) { fetch() }
        assertTrue(logged.last().endsWith("$baseUrl/v1/waterfall failed with http status 404"))
        // A 404 records one attempt with the failure time in epoch milliseconds.
        val (count, failedAt) = retryCounter.attempts.getValue(key)
        assertEquals(1, count)

        // The next fetch succeeds only after waiting at least 2000 ms since the 404, so this test
        // takes that long. The entry is then cleared.
        respond(ByteArray(0))
        fetch()
        assertTrue(System.currentTimeMillis() - failedAt >= 2000)
        assertTrue(retryCounter.attempts.isEmpty())
    }

    @Test
    fun aBodyThatIsNoProtobufIsTrackedAsAnInvalidResponse() {
        // A single byte the protobuf parser rejects; even with status 200 the call throws
        // IOException and is tracked as invalid.
        respond(byteArrayOf(0x0F))

        assertThrows(IOException::class.java) { fetch() }

        // An exact match: the invalid-response message names only the ad unit, not the URL.
        assertEquals("Invalid response for ad unit unit-1", logged.last())
    }

    private companion object {
        // Field 15 as a varint of 1: no field of the responses, so parsing keeps it as an unknown field.
        val UNKNOWN_FIELD = byteArrayOf(0x78, 0x01)
    }
}
