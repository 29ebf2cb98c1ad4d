/*
 * Value types for device facts: a full snapshot with display size, user agent, language, device
 * type and an orientation that may be null, a basic one holding its first five fields, and the
 * enums both use.
 */
package com.unity3d.mediation.deviceinfo

data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val apiLevel: Int,
    val osVersion: String,
    val connectivityType: ConnectivityType,
    val displayHeightPx: Int,
    val displayWidthPx: Int,
    val userAgent: String,
    val language: String,
    val deviceType: DeviceType,
    val orientation: ScreenOrientation?
)

data class BasicDeviceInfo(
    val manufacturer: String,
    val model: String,
    val apiLevel: Int,
    val osVersion: String,
    val connectivityType: ConnectivityType
)

enum class ScreenOrientation { PORTRAIT, LANDSCAPE, OTHER }

enum class ConnectivityType { WIFI, CELLULAR, OTHER }

enum class DeviceType { TV, TABLET, PHONE, OTHER }
