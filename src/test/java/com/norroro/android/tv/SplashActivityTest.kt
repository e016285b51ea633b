package com.norroro.android.tv

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun signedOutTvGoesToLogin() {
        val context: Context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(UiModeManager::class.java)!!)
            .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        ShadowBuild.setManufacturer("Amazon")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
