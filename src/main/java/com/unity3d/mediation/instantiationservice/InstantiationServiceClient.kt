/*
 * Builds protobuf initialization and waterfall-configuration requests from game, session, privacy,
 * device and adapter data and posts them to the instantiation service endpoint. Both calls cast
 * the injected URL provider and request sender to their default concrete types, and they close the
 * HTTP response in finally. Protobuf parse failures and I/O failures are reported to the tracker
 * and rethrown as IOException. fetchConfiguration also spaces out repeated requests for the same
 * endpoint and ad unit through the shared RetryCounter: a 404 increments the key's count, a
 * success clears it, and the next call sleeps out whatever remains of the back-off window. Private
 * extension functions map SDK enums to protobuf enums and send unmatched values as unknown.
 */
package com.unity3d.mediation.instantiationservice

import com.google.protobuf.InvalidProtocolBufferException
import com.unity3d.mediation.DefaultServiceUrlProvider
import com.unity3d.mediation.RetryCounter
import com.unity3d.mediation.ServiceUrlProvider
import com.unity3d.mediation.deviceinfo.ConnectivityType
import com.unity3d.mediation.deviceinfo.DeviceInfoProvider
import com.unity3d.mediation.deviceinfo.DeviceType
import com.unity3d.mediation.deviceinfo.ScreenOrientation
import com.unity3d.mediation.exceptions.MediationExceptions
import com.unity3d.mediation.gameinfo.GameInfo
import com.unity3d.mediation.instantiationservice.v1.proto.Enums
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk
import com.unity3d.mediation.logger.Logger
import com.unity3d.mediation.mediationadapter.privacy.AdapterConsentStatus
import com.unity3d.mediation.mediationadapter.privacy.AdapterDataPrivacyLaw
import com.unity3d.mediation.tracking.HttpRequestSender
import com.unity3d.mediation.tracking.InstantiationServiceTracker
import com.unity3d.mediation.tracking.RequestSender
import com.unity3d.mediation.utilities.AdvertisingIdProvider
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.pow
import okhttp3.Response

/**
 * Holds no mutable state of its own; back-off state lives in the injected RetryCounter.
 */
class InstantiationServiceClient(
    private val gameInfo: GameInfo,
    private val endpoints: ServiceUrlProvider,
    private val requestSender: RequestSender,
    private val sessionHolder: SessionHolder,
    private val trackingReporter: InstantiationServiceTracker,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val retryCounter: RetryCounter
) : InstantiationService {

    /**
     * Blocking: it may sleep up to 30 seconds before posting. Transport failures, non-success
     * statuses with a body and parse failures surface as IOException, with the URL in the message.
     */
    override fun fetchConfiguration(
        adUnitId: String,
        bundleId: String?,
        adapters: ArrayList<AdapterInfo>?,
        consents: Map<AdapterDataPrivacyLaw, AdapterConsentStatus>,
        skipIfa: Boolean
    ): Sdk.ConfigurationResponse {
        val gameId = gameInfo.getGameId()
        val installationId = gameInfo.getInstallationId()

        // Requires the default provider implementation, since any other ServiceUrlProvider fails
        // this cast; a missing INSTANTIATION entry leaves an empty base, giving the bare path
        // /v1/waterfall.
        val baseUrl = (endpoints as DefaultServiceUrlProvider).serviceUrls[ServiceUrlProvider.ServiceType.INSTANTIATION] ?: ""
        val url = "$baseUrl/v1/waterfall"
        // Prefix for every thrown error; the caught exception's text is appended to it before
        // rethrowing.
        var msg = "Request to $url failed due to "

        val platformInformation =
            Sdk.ConfigurationRequest.PlatformInformation.newBuilder()
                .setAndroidInformation(
                    Sdk.ConfigurationRequest.PlatformInformation.AndroidInformation.newBuilder()
                        .setUsesClearTextTraffic(deviceInfoProvider.isCleartextTrafficPermitted())
                        .build()
                )
                .build()
        // The SDK version string repeats DeviceInfoCollector's constant and must be kept in step
        // with it.
        val builder = Sdk.ConfigurationRequest.newBuilder()
            .setAppId(gameId)
            .setAppVersion(gameInfo.getAppVersion())
            .setPlatform(Enums.Platform.ANDROID)
            .setSessionId(sessionHolder.session.id)
            .setSdkVersion("1.1.0")

        // Laws absent from the consents map are sent as PERMISSION_STATUS_UNKNOWN via
        // toPermissionStatus.
        val lawConsent = Sdk.ConfigurationRequest.PrivacyInformation.LawConsent
            .newBuilder()
            .setCcpa(consents[AdapterDataPrivacyLaw.CCPA].toPermissionStatus())
            .setGdpr(consents[AdapterDataPrivacyLaw.GDPR].toPermissionStatus())
            .setPiplPersonalization(consents[AdapterDataPrivacyLaw.PIPL_AD_PERSONALIZATION].toPermissionStatus())
            .setPiplSharingOutsideChina(consents[AdapterDataPrivacyLaw.PIPL_DATA_TRANSPORT].toPermissionStatus())
            .build()

        val privacyInfoBuilder = Sdk.ConfigurationRequest.PrivacyInformation.newBuilder().setLawConsent(lawConsent)

        // The advertising id is fetched even when skipIfa is set, but it is attached only when
        // skipIfa is false and the id is non-null.
        advertisingIdProvider.getAdvertisingId()?.let {
            if (!skipIfa) {
                privacyInfoBuilder.setIfa(it)
            }
        }

        builder.setPrivacyInformation(privacyInfoBuilder.build())
        builder.setAdUnitId(adUnitId)

        builder
            .setDeviceInformation(
                with(deviceInfoProvider.collectDeviceInfo()) {
                    Sdk.ConfigurationRequest.DeviceInformation.newBuilder()
                        .setMake(manufacturer)
                        .setModel(model)
                        .setApiLevel(apiLevel.toString())
                        .setOsVersion(osVersion)
                        .setNetworkType(connectivityType.asInstantiationRequestNetworkType())
                        .setDisplayHeightPx(displayHeightPx.toLong())
                        .setDisplayWidthPx(displayWidthPx.toLong())
                        .setUserAgent(userAgent)
                        .setLanguage(language)
                        .setDeviceType(deviceType.asInstantiationServiceDeviceType())
                        .setDeviceOrientation(orientation.asInstantiationDeviceOrientation())
                        .build()
                }
            )

        builder.setPlatformInformation(platformInformation)

        // A null or empty bundle id leaves the protobuf field unset instead of sending an empty
        // string.
        if (!bundleId.isNullOrEmpty()) {
            builder.setBundleId(bundleId)
        }

        // Each AdapterInfo becomes one AdapterConfiguration with its extras copied into the extra
        // map; a null list adds no adapter configurations.
        adapters?.let {
            builder.addAllAdapterConfigs(
                it.map { adapterConfig ->
                    Sdk.ConfigurationRequest.AdapterConfiguration.newBuilder()
                        .setAdnetworkName(adapterConfig.adNetworkName)
                        .setAdNetworkSdkVersion(adapterConfig.sdkVersion)
                        .setAdNetworkAdapterVersion(adapterConfig.adapterVersion)
                        .setToken(adapterConfig.token)
                        .putAllExtra(adapterConfig.extras).build()
                }
            )
        }

        // The installation id is optional; null leaves the field unset.
        installationId?.let {
            builder.setInstallationId(it)
        }

        val configRequest = builder.build()
        var configResponse: Response? = null

        // back off exponentially (capped at 30 seconds) after repeated failures for the same ad unit
        val (key, delay) = retryCounter.let {
            // Back-off is keyed by base URL plus ad unit, e.g. base B and unit U give key BU, so
            // the same unit sent to a different endpoint keeps its own count.
            val key = baseUrl + adUnitId

            // Reads the entry under the counter's own monitor, the lock its increment and removal
            // also hold; with no entry the delay is 0.
            key to synchronized(it) {
                val entry = it.attempts[key] ?: return@synchronized 0L
                val timeSinceLastAttempt = System.currentTimeMillis() - entry.second
                // Wait is min(2^attempts, 30) seconds minus the time since the last failure,
                // floored at 0. E.g. 3 prior 404s give 8 s, so if 5 s have passed the delay is
                // 3000 ms; from 5 attempts on, 2^n exceeds 30 and the 30 s cap applies.
                return@synchronized max(
                    0L,
                    TimeUnit.SECONDS.toMillis(2.0.pow(entry.first).toLong().coerceAtMost(30L)) - timeSinceLastAttempt
                )
            }
        }

        try {
            if (delay > 0) {
                Logger.info("Load for $adUnitId has been queued with a $delay ms delay.")
            }
            // A delay of 0 returns at once; an interrupt during the sleep is handled by the
            // InterruptedException branch.
            Thread.sleep(delay)

            // Requires the HTTP sender implementation, since any other RequestSender fails this
            // cast; 3 and 60000L are passed straight through to its post.
            configResponse = (requestSender as HttpRequestSender).post(configRequest.toByteArray(), url, 3, 60000L)
            if (configResponse == null) {
                throw IOException("Configuration http response was null.")
            }

            // A non-success status with a body is raised as IOException carrying the status code
            // and the body text, and reading that text consumes the body.
            if (!configResponse.isSuccessful && configResponse.body != null) {
                throw IOException(
                    "Instantiation Service configuration request failed with http status code ${configResponse.code} and server response: ${configResponse.body!!.string()}"
                )
            }

            // Back-off is cleared before parsing, so a successful status resets the count even if
            // the body then fails to parse.
            retryCounter.removeEntry(key)
            return Sdk.ConfigurationResponse.parseFrom(configResponse.body!!.bytes())
        } catch (e: InvalidProtocolBufferException) {
            msg += e
            trackingReporter.trackInvalidResponse(adUnitId)
            throw IOException(msg)
        } catch (e: IOException) {
            msg += e
            // Only an HTTP 404 advances the back-off count, and other statuses leave it unchanged;
            // failures before any response existed are tracked with code 0.
            configResponse.let {
                if (it != null) {
                    trackingReporter.trackRequestFailure(adUnitId, url, it.code)
                    if (it.code == 404) {
                        retryCounter.incrementAttempts(key)
                    }
                } else {
                    trackingReporter.trackRequestFailure(adUnitId, url, 0)
                }
            }
            throw IOException(msg)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers can still observe
            // the interruption, then reports the failure as IOException.
            Logger.severe("Instantiation Service thread was interrupted ", e)
            Thread.currentThread().interrupt()
            throw IOException(msg)
        } finally {
            // Runs on success and on every failure path, releasing the response once its body has
            // been read.
            configResponse?.close()
        }
    }

    /**
     * Rejects a null or empty game id with AdInitFailedException before any network work. It then
     * posts like fetchConfiguration, but with no back-off and no device, adapter or advertising-id
     * data.
     */
    override fun initialize(consents: Map<AdapterDataPrivacyLaw, AdapterConsentStatus>): Sdk.InitializationResponse {
        val gameId = gameInfo.getGameId()
        val installationId = gameInfo.getInstallationId()

        if (gameId.isNullOrEmpty()) {
            throw MediationExceptions.AdInitFailedException("Game id is empty. Please make sure a valid id is passed.")
        }

        val baseUrl = (endpoints as DefaultServiceUrlProvider).serviceUrls[ServiceUrlProvider.ServiceType.INSTANTIATION]
        // orEmpty makes a missing base URL yield the bare path /v1/initialize.
        val url = "${baseUrl.orEmpty()}/v1/initialize"

        var msg = "Request to $url failed due to "

        val builder = Sdk.InitializationRequest.newBuilder()
            .setAppId(gameId)
            .setPlatform(Enums.Platform.ANDROID)
            .setSessionId(sessionHolder.session.id)
            .setSdkVersion("1.1.0")

        val lawConsent = Sdk.InitializationRequest.PrivacyInformation.LawConsent
            .newBuilder()
            .setCcpa(consents[AdapterDataPrivacyLaw.CCPA].toPermissionStatus())
            .setGdpr(consents[AdapterDataPrivacyLaw.GDPR].toPermissionStatus())
            .setPiplPersonalization(consents[AdapterDataPrivacyLaw.PIPL_AD_PERSONALIZATION].toPermissionStatus())
            .setPiplSharingOutsideChina(consents[AdapterDataPrivacyLaw.PIPL_DATA_TRANSPORT].toPermissionStatus())
            .build()

        val privacyInformation = Sdk.InitializationRequest.PrivacyInformation.newBuilder().setLawConsent(lawConsent).build()

        builder.setPrivacyInformation(privacyInformation)

        installationId?.let {
            builder.setInstallationId(it)
        }

        var initResponse: Response? = null

        try {
            val initRequest = builder.build()
            initResponse = (requestSender as HttpRequestSender).post(initRequest.toByteArray(), url, 3, 60000L)
            if (initResponse == null) {
                throw IOException("Configuration http response was null.")
            }

            if (!initResponse.isSuccessful && initResponse.body != null) {
                throw IOException("Instantiation Service initialization request failed with http status code ${initResponse.code} and server response: ${initResponse.body!!.string()}")
            }

            return Sdk.InitializationResponse.parseFrom(initResponse.body!!.bytes())
        } catch (e: InvalidProtocolBufferException) {
            msg += e
            trackingReporter.trackInvalidResponse("00000000-0000-0000-0000-000000000000")
            throw IOException(msg)
        } catch (e: IOException) {
            msg += e
            initResponse.let {
                if (it != null) {
                    trackingReporter.trackRequestFailure("00000000-0000-0000-0000-000000000000", url, it.code)
                } else {
                    trackingReporter.trackRequestFailure("00000000-0000-0000-0000-000000000000", url, 0)
                }
            }
            throw IOException(msg)
        } finally {
            initResponse?.close()
        }
    }

    /**
     * The receiver is nullable so that a missing map entry maps straight to UNKNOWN; DENIED is
     * sent as REFUSED, and any other status is sent as UNKNOWN.
     */
    private fun AdapterConsentStatus?.toPermissionStatus(): Enums.PermissionStatus {
        return when (this) {
            null -> Enums.PermissionStatus.PERMISSION_STATUS_UNKNOWN
            AdapterConsentStatus.GIVEN -> Enums.PermissionStatus.PERMISSION_STATUS_GIVEN
            AdapterConsentStatus.DENIED -> Enums.PermissionStatus.PERMISSION_STATUS_REFUSED
            else -> Enums.PermissionStatus.PERMISSION_STATUS_UNKNOWN
        }
    }

    /**
     * OTHER and any further connectivity values are sent as NETWORK_TYPE_UNKNOWN.
     */
    private fun ConnectivityType.asInstantiationRequestNetworkType(): Enums.NetworkType {
        return when (this) {
            ConnectivityType.CELLULAR -> Enums.NetworkType.NETWORK_TYPE_CELLULAR
            ConnectivityType.WIFI -> Enums.NetworkType.NETWORK_TYPE_WIFI
            else -> Enums.NetworkType.NETWORK_TYPE_UNKNOWN
        }
    }

    /**
     * OTHER and any further device types are sent as DEVICE_TYPE_UNKNOWN.
     */
    private fun DeviceType.asInstantiationServiceDeviceType(): Enums.DeviceType {
        return when (this) {
            DeviceType.PHONE -> Enums.DeviceType.DEVICE_TYPE_PHONE
            DeviceType.TABLET -> Enums.DeviceType.DEVICE_TYPE_TABLET
            DeviceType.TV -> Enums.DeviceType.DEVICE_TYPE_TV
            else -> Enums.DeviceType.DEVICE_TYPE_UNKNOWN
        }
    }

    /**
     * OTHER and null orientations are both sent as UNKNOWN_ORIENTATION.
     */
    private fun ScreenOrientation?.asInstantiationDeviceOrientation(): Enums.DeviceOrientation {
        return when (this) {
            ScreenOrientation.LANDSCAPE -> Enums.DeviceOrientation.LANDSCAPE
            ScreenOrientation.PORTRAIT -> Enums.DeviceOrientation.PORTRAIT
            else -> Enums.DeviceOrientation.UNKNOWN_ORIENTATION
        }
    }
}
