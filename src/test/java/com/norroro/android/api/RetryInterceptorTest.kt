/*
 * Checks which failures the retry interceptor repeats. It sits in front of an interceptor that
 * throws a chosen exception for a set number of calls and then answers 200 itself, so no network
 * is touched. The call counter is a field of the test and is reset at the start of each call.
 */
package com.norroro.android.api

import java.io.IOException
import java.net.ConnectException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: OkHttp takes this JVM (java.vm.name Dalvik) for Android and logs through android.util.Log
@RunWith(RobolectricTestRunner::class)
class RetryInterceptorTest {

    private var calls = 0

    // RetryInterceptor in front of a chain whose first `failures` calls throw `error`
    private fun call(failures: Int, error: Exception): Response {
        calls = 0
        val flaky = Interceptor { chain ->
            if (++calls <= failures) throw error
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("".toResponseBody()).build()
        }
        val client = OkHttpClient.Builder().addInterceptor(RetryInterceptor()).addInterceptor(flaky).build()
        return client.newCall(Request.Builder().url("http://localhost/").build()).execute()
    }

    @Test
    fun connectFailuresAreRetriedUpToThreeAttempts() {
        // Two refused connects followed by success take three calls. With three refusals the third
        // exception escapes, so no more than three attempts are made.
        assertEquals(200, call(2, ConnectException("refused")).code)
        assertEquals(3, calls)
        assertThrows(ConnectException::class.java) { call(3, ConnectException("refused")) }
        assertEquals(3, calls)
    }

    @Test
    fun otherFailuresAreNotRetried() {
        // A plain IOException and an unchecked exception each stop after the first call.
        assertThrows(IOException::class.java) { call(1, IOException("broken")) }
        assertEquals(1, calls)
        assertThrows(IllegalStateException::class.java) { call(1, IllegalStateException("bad state")) }
        assertEquals(1, calls)
    }
}
