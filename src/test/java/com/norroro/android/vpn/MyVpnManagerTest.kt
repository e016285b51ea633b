/*
 * Sends each VPN service broadcast action to the application context and checks the state the
 * manager then holds. The main looper is idled after each send so that the manager's receiver runs
 * before the assertion. A pong sets the state to connected, as the connected action does.
 */
package com.norroro.android.vpn

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyVpnManagerTest {

    @Test
    fun theStateFollowsTheServiceBroadcasts() {
        val context = RuntimeEnvironment.getApplication()
        val manager = MyVpnManager(context)
        val states = listOf(
            MyVpnNotification.VPN_CONNECTING to VpnState.CONNECTING,
            MyVpnNotification.VPN_CONNECTED to VpnState.CONNECTED,
            MyVpnNotification.VPN_DISCONNECTING to VpnState.DISCONNECTING,
            MyVpnNotification.VPN_DISCONNECTED to VpnState.DISCONNECTED,
            MyVpnNotification.VPN_PONG to VpnState.CONNECTED,
        )
        for ((action, state) in states) {
            context.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(action, state, manager.myVpnState)
        }
    }
}
