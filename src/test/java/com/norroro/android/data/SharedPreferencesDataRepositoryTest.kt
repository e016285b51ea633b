/*
 * Tests the preferences-backed repository against the private preferences file it writes. It
 * checks that the API token is not kept in plain form, and that login and check results overwrite
 * only the fields they carry.
 */
package com.norroro.android.data

import android.content.Context
import com.norroro.android.model.CheckResult
import com.norroro.android.model.LoginResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesDataRepositoryTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val repository = SharedPreferencesDataRepository(context)
    private val preferences = context.getSharedPreferences(".appdata", Context.MODE_PRIVATE)

    @Test
    fun theTokenIsStoredEncodedAndReadBack() {
        repository.saveUserData(UserData(apiToken = "secret-token"))
        // No stored value equals the token, and its key holds a fixed encoded form. Reading back
        // restores the token and builds the Bearer header from it.
        assertFalse(preferences.all.values.contains("secret-token"))
        assertEquals("c2VjcmV0LXRva2Vu", preferences.getString("encodedApiToken", null))
        assertEquals("secret-token", repository.getUserData().apiToken)
        assertEquals("Bearer secret-token", repository.getUserData().apiTokenHeader)
    }

    @Test
    fun loginAndCheckResultsKeepWhatTheyDoNotCarry() {
        repository.saveUserData(UserData(username = "alice", selectedServerUid = "s1", connectionUid = "c1",
            hotArticleID = "news-1", hasHotArticleOpened = true))
        // The login result's token and peer uid survive the later check result, which decides
        // plan, method and expiry. Username, selected server, connection uid and the hot-article
        // fields stay as first saved.
        repository.updateByLoginResult(LoginResult("token", "peer", "Premium", "aes-256-gcm", "2030-01-01T00:00:00"))
        repository.updateByCheckResult(CheckResult("Basic", "chacha20", "2031-01-01T00:00:00"))
        with(repository.getUserData()) {
            assertEquals(listOf("alice", "s1", "c1", "token", "peer"), listOf(username, selectedServerUid, connectionUid, apiToken, peerUid))
            assertEquals(listOf("Basic", "chacha20", "2031-01-01T00:00:00"), listOf(plan, ssMethod, expiredAt))
            assertEquals("news-1", hotArticleID)
            assertTrue(hasHotArticleOpened)
        }
    }
}
