/*
 * Immutable snapshot of device, app and locale details, plus the Play services, Amazon and
 * unsupported-device flags worked out by a provider.
 */
package com.norroro.android.data

data class DeviceInfo(
    val productName: String,
    val deviceName: String,
    val osName: String,
    val osVersion: String,
    val appVersionName: String,
    val locale: String,
    val deviceUid: String,
    val deviceManufacturer: String,
    val hasGooglePlayServices: Boolean,
    val isAmazonDevice: Boolean,
    val isNotSupportedDevice: Boolean,
)
