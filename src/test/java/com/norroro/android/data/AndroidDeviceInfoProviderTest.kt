/*
 * Checks which devices the info provider rejects. It changes Robolectric's build manufacturer and
 * UI mode between reads of one provider instance, and the changing results show the value is
 * worked out on each read.
 */
package com.norroro.android.data

import android.app.UiModeManager
import android.content.res.Configuration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AndroidDeviceInfoProviderTest {

    @Test
    fun onlyATvByAmazonOrWithPlayServicesIsSupported() {
        val context = RuntimeEnvironment.getApplication()
        val provider = AndroidDeviceInfoProvider(context, SharedPreferencesDataRepository(context))
        ShadowBuild.setManufacturer("Amazon")
        // The accepted manufacturer alone is not enough: the device passes only once the UI mode
        // is also television.
        assertTrue(provider.isNotSupportedDevice)
        shadowOf(context.getSystemService(UiModeManager::class.java)!!)
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertFalse(provider.isNotSupportedDevice)
        // Play Services are missing under Robolectric
        ShadowBuild.setManufacturer("Other")
        // The television mode is still set here, so this rejection comes from the manufacturer
        // change alone.
        assertTrue(provider.isNotSupportedDevice)
    }
}
