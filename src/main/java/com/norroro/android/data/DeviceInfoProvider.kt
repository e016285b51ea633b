/*
 * Single-property source of the current DeviceInfo snapshot.
 */
package com.norroro.android.data

interface DeviceInfoProvider {
    val deviceInfo: DeviceInfo
}
