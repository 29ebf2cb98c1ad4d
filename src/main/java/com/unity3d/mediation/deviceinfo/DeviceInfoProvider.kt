/*
 * Contract for device facts: full or basic snapshots, density, screen size in dp, a few platform
 * flags and the SDK version.
 */
package com.unity3d.mediation.deviceinfo

interface DeviceInfoProvider {
    val orientation: ScreenOrientation?

    fun collectDeviceInfo(): DeviceInfo

    fun getBasicDeviceInfo(): BasicDeviceInfo

    fun getDensity(): Float

    fun isUnityPlayerPresent(): Boolean

    fun isCleartextTrafficPermitted(): Boolean

    fun getDisplayHeightDp(): Int

    fun getDisplayWidthDp(): Int

    fun getSdkVersion(): String
}
