/*
 * Drives the whole app through a simulated TV device and the test server kept by Device, with one
 * test per user job. Each test types, clicks, picks list rows, presses Back or Home and lets time
 * pass, then checks the screen rendered as text, the app's stored data and the server's connection
 * table. Waits are needed because API calls, the VPN service and timers finish asynchronously. The
 * connection table is cleared before each test, and every activity and service is destroyed after
 * it.
 */
package com.norroro.android.tv

import com.norroro.android.R
import com.norroro.android.vpn.BlattVpnService
import com.norroro.android.vpn.VpnState
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Device

/**
 * The jobs J1-J11, each from its start on the device stand-in against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    private val device = Device()
    private val app get() = device.app
    /**
     * The server object is created once per JVM, so its connection table must be cleared before
     * each test.
     */
    private val server get() = Device.server()

    @Before
    fun noConnectionsLeft() = server.connections.clear()

    @After
    fun powerOff() = device.powerOff()

    private fun text(id: Int) = app.getString(id)

    /**
     * The whole screen text is the assertion message, so a failure shows what was on screen. The
     * dialog must hold exactly this message line.
     */
    private fun assertDialog(id: Int) =
        assertTrue(device.screen(), device.screen().contains("-- dialog --\nmessage: ${text(id)}\n"))

    /**
     * Each Back cancels the topmost dialog of the top activity, until that activity shows none.
     */
    private fun dismissDialogs() {
        while (device.dialogs().isNotEmpty()) device.back()
    }

    private fun signIn(username: String = "alice", password: String = "alice-pass") {
        device.type("input_username", username)
        device.type("input_password", password)
        device.click("btn_login")
        // Two seconds give the login call time to answer and the next screen time to open.
        device.wait(2.0)
    }

    /**
     * Boots, signs in, picks the given server row and connects. Any dialog that opens on the way,
     * such as a hot article, is closed before the connect button is clicked.
     */
    private fun connectToServer(row: Int) {
        device.boot()
        signIn()
        device.pick(row)
        device.wait(1.0)
        dismissDialogs()
        device.click("btn_connect")
        device.wait(1.5)
    }

    @Test
    fun j1_unsupportedDeviceWipesDataAndGoesHome() {
        // Data planted before booting as a phone must be wiped when the device is rejected.
        app.myData.username = "left-over"
        device.boot(phone = true)
        assertTrue(device.topActivity is NotSupportActivity)
        assertEquals("", app.myData.username)
        device.click("button_dismiss")
        assertTrue(device.atHome)
    }

    @Test
    fun j2_signedOutStartShowsLogin() {
        device.boot()
        assertTrue(device.topActivity is LoginActivity)
    }

    @Test
    fun j3_signInChecksInputsAndStoresTheAccount() {
        device.boot()
        // Empty inputs are caught in order: first the username hint, then, once a username is
        // typed, the password hint.
        device.click("btn_login")
        assertDialog(R.string.hint_input_username)
        device.back()
        device.type("input_username", "Alice")
        device.click("btn_login")
        assertDialog(R.string.hint_input_password)
        device.back()
        signIn("Alice", "alice-pass")
        assertTrue(device.topActivity is MainActivity)
        with(app.myData) {
            // The username typed with a capital letter is stored in lower case.
            assertEquals("alice", username)
            assertTrue(apiToken.isNotBlank() && peerUid.startsWith("peer-"))
            assertEquals("Premium", plan)
            assertEquals("2030-12-31T23:59:59+09:00", expiredAtString)
            assertEquals("aes-256-gcm", ssMethod)
            assertEquals(listOf("Tokyo 1", "Osaka 1", "Los Angeles 1", "Singapore 1"), servers.map { it.name })
        }
    }

    @Test
    fun j3_refusedSignInsLeaveTheInputsUsable() {
        device.boot()
        signIn("alice", "wrong")
        assertDialog(R.string.error_api_auth_failed)
        device.back()
        // After each refused sign-in and the following wait, the login button must be usable
        // again.
        device.wait(1.5)
        assertTrue(device.find("btn_login")!!.isEnabled)
        signIn("bob", "bob-pass")
        assertDialog(R.string.error_api_account_has_expired)
        device.back()
        device.wait(1.5)
        // With the network off, sign-in fails with the no-internet message and leaves the user
        // signed out.
        device.network(on = false)
        signIn()
        assertDialog(R.string.error_no_internet)
        assertFalse(app.myData.isLoggedIn)
    }

    @Test
    fun j4_signedInStartChecksTheUserAndOpensTheLastScreen() {
        device.boot()
        signIn()
        // The plan is spoiled by hand so that the restart shows the start-up check fetching it
        // again.
        app.myData.plan = "stale"
        device.restart()
        device.wait(1.5)
        assertTrue(device.topActivity is MainActivity)
        assertEquals("Premium", app.myData.plan)
        assertEquals("news-1", app.hotArticle!!.uid)
        device.pick(1)
        // After a server has been picked, a restart returns to the server screen instead of the
        // main one.
        device.restart()
        assertTrue(device.topActivity is ServerActivity)
    }

    @Test
    fun j5_pickAServer() {
        device.boot()
        signIn()
        dismissDialogs()
        assertTrue(device.screen().contains("[2] server_flag: flag_jp | item_server_name: Osaka 1 | item_server_desc: Shadowsocks, Osaka | item_server_checked: (none)"))
        device.pick(2)
        device.wait(1.0)
        dismissDialogs()
        assertTrue(device.topActivity is ServerActivity)
        assertEquals("srv-osaka-1", app.myData.selectedServerUid)
        assertTrue(device.screen().contains("server_image: image_osaka\nserver_name: Osaka 1\n"))
        device.click("btn_servers")
        assertTrue(device.screen().contains("item_server_name: Osaka 1 | item_server_desc: Shadowsocks, Osaka | item_server_checked: ic_baseline_check_24"))
        // The state is forced directly, with no tunnel, to check that a server change is refused
        // while connected.
        app.myVpnManager.myVpnState = VpnState.CONNECTED
        device.pick(1)
        assertDialog(R.string.msg_can_not_change_server_when_vpn_is_on)
        assertTrue(device.topActivity is MainActivity)
    }

    @Test
    fun j6_aboutAndSignOut() {
        device.boot()
        signIn()
        dismissDialogs()
        device.click("btn_about")
        // The expiry line shows only the date part of the stored timestamp.
        assertTrue(device.screen().contains("tv_about_username: alice\ntv_about_plan: Premium\ntv_about_expiration: 2030-12-31\n"))
        app.myVpnManager.myVpnState = VpnState.CONNECTED
        device.click("btn_logout")
        assertDialog(R.string.msg_disconnect_before_sign_out)
        device.back()
        app.myVpnManager.myVpnState = VpnState.DISCONNECTED
        device.click("btn_logout")
        assertDialog(R.string.sign_out_confirm)
        device.click(text(R.string.action_yes))
        assertTrue(device.topActivity is LoginActivity)
        assertFalse(app.myData.isLoggedIn)
    }

    @Test
    fun j7_connect() {
        connectToServer(1)
        assertTrue(app.myVpnManager.isVpnConnected())
        val screen = device.screen()
        assertTrue(screen, screen.contains("server_status: Connected\nbtn_connect: Disconnect\nconnection_Info\n"))
        assertTrue(screen, Regex("tv_connection_elapsed_time: Elapsed time: 00:00:0\\d\ntv_connection_traffic: Traffic: ").containsMatchIn(screen))
        // Exactly one connection reaches the server, under the uid the app stored, for the first
        // row's server.
        val connection = server.connections.values.single()
        assertEquals(app.myData.connectionUid, connection.uid)
        assertEquals("srv-tokyo-1", connection.server)
        assertEquals("jp", app.myData.userCountryCode)
        val config = File(app.filesDir, "config.conf").readText()
        assertTrue(config, config.contains("MyServer = trojan, tokyo1.vpn.example, 8443, password=${app.myData.appUid}, sni=tokyo1.vpn.example\n"))
        // The configuration must point at the site file in the app's files directory and keep no
        // placeholder.
        assertTrue(config, config.contains("EXTERNAL, site:${File(app.filesDir, "site.dat")}:cn, Direct") && !config.contains("REPLACE-ME"))
        assertTrue(File(app.filesDir, "geo.mmdb").exists())
        // A second start replaces the tunnel: the old one is shut down (its protect port freed on
        // disconnect) and the old traffic monitor ends instead of spinning.
        val service = BlattVpnService.getInstance()!!
        // The running service's traffic monitor job is read by reflection before the second start.
        val monitor = BlattVpnService::class.java.getDeclaredField("trafficMonitorJob").apply { isAccessible = true }
        val firstMonitor = monitor.get(service) as Job
        app.myVpnManager.startVpnService(app.myData.leafConfig, "Tokyo 1")
        device.wait(0.5)
        assertTrue(firstMonitor.isCompleted)
        device.click("btn_connect")
        device.wait(0.5)
        // Binding the protect port on loopback throws if it is still held, which would fail the
        // test.
        ServerSocket(1085, 50, InetAddress.getLoopbackAddress()).close()
    }

    @Test
    fun j7_refusedConnectionGoesBackToDisconnected() {
        // The fourth row's server is refused by the server. The result is an error dialog, a
        // disconnected state and no recorded connection.
        connectToServer(4)
        assertDialog(R.string.error_api_this_server_is_unavailable)
        assertTrue(app.myVpnManager.isVpnDisconnected())
        assertTrue(server.connections.isEmpty())
        device.back()
        device.network(on = false)
        device.click("btn_connect")
        assertDialog(R.string.error_no_internet)
    }

    @Test
    fun j8_disconnectAndRemoveTheConnection() {
        connectToServer(1)
        device.click("btn_connect")
        device.wait(0.5)
        assertTrue(app.myVpnManager.isVpnDisconnected())
        val screen = device.screen()
        assertTrue(screen, screen.contains("btn_connect: Connect\n") && !screen.contains("server_status") && !screen.contains("connection_Info"))
        // Disconnecting keeps the server's connection record. Going home and reopening removes it
        // and also clears the stored connection uid.
        assertEquals(1, server.connections.size)
        device.home()
        device.open()
        device.wait(1.0)
        assertTrue(server.connections.isEmpty())
        assertEquals("", app.myData.connectionUid)
    }

    @Test
    fun j9_hotArticleIsShownOncePerArticle() {
        device.boot()
        signIn()
        val first = device.screen()
        dismissDialogs()
        device.pick(1)
        device.wait(1.0)
        val second = device.screen()
        // The article dialog appears exactly once across signing in and picking a server, on
        // whichever screen it lands.
        assertEquals(1, listOf(first, second).count { it.contains("text_content: Welcome / New servers in Osaka.\nbtn_dismiss_article: Dismiss") })
        dismissDialogs()
        device.restart()
        device.wait(1.0)
        // After a restart, the article already opened is not offered again.
        assertTrue(device.dialogs().isEmpty())
        // Storing an older id makes the current article new again, so reopening shows it and
        // stores its id.
        app.myData.hotArticleID = "news-0"
        device.home()
        device.open()
        device.wait(1.0)
        assertTrue(device.screen().contains("text_content: Welcome"))
        assertEquals("news-1", app.myData.hotArticleID)
    }

    @Test
    fun j10_resumeChecks() {
        connectToServer(1)
        device.home()
        device.network(on = false)
        device.open()
        device.wait(1.0)
        // Resuming without a network only warns; the tunnel stays connected.
        assertDialog(R.string.error_no_internet)
        assertTrue(app.myVpnManager.isVpnConnected())
        device.back()
        device.network(on = true)
        app.myVpnManager.myVpnState = VpnState.DISCONNECTED
        device.home()
        device.open()
        // Forced to disconnected while the service still runs, the state reads connected again
        // straight after reopening.
        assertTrue(app.myVpnManager.isVpnConnected())
        // A network that is up but not validated makes the resume check end the tunnel.
        device.network(on = true, validated = false)
        device.home()
        device.open()
        device.wait(1.0)
        assertTrue(app.myVpnManager.isVpnDisconnected())
    }

    @Test
    fun j11_sidebarAndBack() {
        connectToServer(1)
        device.click("btn_servers")
        assertDialog(R.string.msg_can_not_change_server_when_vpn_is_on)
        device.back()
        // While connecting, the about button does nothing and the server screen stays on top. Once
        // disconnected, the button opens the about view.
        app.myVpnManager.myVpnState = VpnState.CONNECTING
        device.click("btn_about")
        assertTrue(device.topActivity is ServerActivity)
        app.myVpnManager.myVpnState = VpnState.DISCONNECTED
        device.click("btn_about")
        assertTrue(device.screen().contains("tv_about_username: alice"))
        device.back()
        // Back leaves the about view for a screen with a list, and a second Back leaves the app
        // for the home screen.
        assertTrue(device.screen().contains("listview1:"))
        device.back()
        assertTrue(device.atHome)
    }
}
