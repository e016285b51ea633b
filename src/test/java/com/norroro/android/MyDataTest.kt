/*
 * Exercises the shared data object: server selection by uid, the proxy line it writes into the
 * generated configuration for each protocol type, and the short expiry date. All three tests work
 * on the object owned by the one application Robolectric provides.
 */
package com.norroro.android

import com.norroro.android.model.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyDataTest {

    private val myData = (RuntimeEnvironment.getApplication() as MyApplication).myData

    /**
     * Each fake server uses its uid as the host prefix, port 8443 and the given protocol type. The
     * other fields are empty or fixed.
     */
    private fun server(uid: String, type: String) = Server(uid, "name-$uid", "", "", "8443", "", "$uid.example",
        "", type, "", "JP", false)

    @Test
    fun selectServerKeepsAGivenUidFallsBackFromAStaleOneAndIsNullWithoutServers() {
        // With no servers loaded, selection gives null even for a named uid.
        assertNull(myData.selectServer("a"))
        myData.servers = arrayListOf(server("a", "trojan"), server("b", "trojan"))
        assertEquals("b", myData.selectServer("b")!!.uid)
        assertEquals("b", myData.selectedServerUid)
        // An unknown uid falls back to one of the loaded servers, and that server is stored as the
        // selected one too.
        val fallback = myData.selectServer("gone")!!
        assertTrue(fallback.uid in listOf("a", "b"))
        assertEquals(fallback.uid, myData.selectedServerUid)
    }

    @Test
    fun leafConfigHasAProxyLineForTrojanAndShadowsocksOnly() {
        myData.servers = arrayListOf(server("t", "trojan"), server("s", "shadowsocks"), server("w", "wireguard"))
        myData.selectedServerUid = "t"
        assertTrue(myData.leafConfig!!.contains("MyServer = trojan, t.example, 8443, password=${myData.appUid}, sni=t.example\n"))
        myData.selectedServerUid = "s"
        myData.ssMethod = "chacha20-ietf-poly1305"
        assertTrue(myData.leafConfig!!.contains("MyServer = ss, s.example, 8443, encrypt-method=chacha20-ietf-poly1305, password=${myData.appUid}\n"))
        myData.selectedServerUid = "w"
        // A type other than trojan or shadowsocks leaves the proxy line with nothing after the
        // equals sign.
        assertTrue(myData.leafConfig!!.contains("MyServer = \n"))
    }

    @Test
    fun expiredAtYMD10KeepsTheDateOnly() {
        myData.expiredAtString = "2023-12-31T01:02:03.456+09:00"
        assertEquals("2023-12-31", myData.expiredAtYMD10)
        // A value too short to hold a full date gives an empty string, not the value itself.
        myData.expiredAtString = "2023-12"
        assertEquals("", myData.expiredAtYMD10)
    }
}
