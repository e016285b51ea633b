/*
 * Builds a DeviceInfo snapshot from several sources: the package manager, the locale of the
 * current configuration, Build fields, the Play services status and the repository's app UID. Each
 * read of deviceInfo recomputes everything, including a fresh package lookup and Play services
 * check. The flavor flags are fixed constants, so the support verdict depends only on the UI mode,
 * the manufacturer string and the Play services status.
 */
package com.norroro.android.data

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

import androidx.core.os.ConfigurationCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.norroro.android.MyConstant

import java.util.Locale

class AndroidDeviceInfoProvider(
    private val context: Context,
    private val dataRepository: DataRepository,
) : DeviceInfoProvider {

    /**
     * Recomputed on every access rather than cached; through getAppUid, the first access also
     * creates and stores an app UID.
     */
    override val deviceInfo: DeviceInfo get() {
        val appVersionName =
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).versionName ?: ""

        // Takes the first locale in the configuration's list as Locale.toString renders it, e.g.
        // "ja_JP"; an empty list yields an empty string.
        val locale = ConfigurationCompat.getLocales(context.resources.configuration)[0]?.toString() ?: ""

        return DeviceInfo(
            productName = MyConstant.API_CLIENT_NAME,
            deviceName = Build.MODEL,
            osName = "android",
            osVersion = Build.VERSION.RELEASE,
            appVersionName = appVersionName,
            locale = locale,
            deviceUid = dataRepository.getAppUid(),
            deviceManufacturer = Build.MANUFACTURER,
            hasGooglePlayServices = hasGooglePlayServices(),
            isAmazonDevice = isAmazonDevice(),
            isNotSupportedDevice = isNotSupportedDevice,
        )
    }

    private fun hasGooglePlayServices(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(context)
        return status == ConnectionResult.SUCCESS
    }

    private fun isAmazonDevice(): Boolean {
        // Substring match on the lowercased manufacturer, so "Amazon" and "AMAZON" both count.
        return Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("amazon")
    }

    /**
     * Constant getters make this build the Google, non-Amazon flavor, so
     * isAmazonFlavorOnNonAmazonDevice is always false and isGoogleFlavorOnNonGoogleDevice equals
     * lacking Play services.
     */
    val isGoogleFlavor: Boolean
        get() = true

    val isAmazonFlavor: Boolean
        get() = false

    val isTelevision: Boolean
        get() {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        }

    /**
     * True on every device whose UI mode is not television, so a phone or tablet is reported here.
     */
    val isTvFlavorOnNonTvDevice: Boolean
        get() = !isTelevision

    val isPhoneFlavorOnTvDevice: Boolean
        get() = false

    val isAmazonFlavorOnNonAmazonDevice: Boolean
        get() = isAmazonFlavor && !isAmazonDevice()

    val isGoogleFlavorOnNonGoogleDevice: Boolean
        get() = isGoogleFlavor && !hasGooglePlayServices()

    val isNotSupportedDevice: Boolean
        get() {
            // Checked in order, the first branch alone marks every non-television device
            // unsupported; a television device is unsupported only when it is neither Amazon-made
            // nor has Play services.
            return when {
                isTvFlavorOnNonTvDevice -> true
                isPhoneFlavorOnTvDevice -> true
                !isAmazonDevice() && !hasGooglePlayServices() -> true
                else -> false
            }
        }
}
