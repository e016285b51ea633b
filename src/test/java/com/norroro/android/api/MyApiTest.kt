/*
 * Tests how the API wrapper turns failures into message results. Error responses are fed straight
 * into its private response handler by reflection. A connection failure is produced by pointing
 * its Retrofit service at a local port that was just closed and then waiting for the login failure
 * callback.
 */
package com.norroro.android.api

import android.os.Looper
import com.norroro.android.MyApplication
import com.norroro.android.data.AndroidDeviceInfoProvider
import com.norroro.android.data.SharedPreferencesDataRepository
import com.norroro.android.model.MessageResult
import java.net.ServerSocket
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class MyApiTest {

    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val repository = SharedPreferencesDataRepository(app)
    private val api = MyApi(repository, AndroidDeviceInfoProvider(app, repository))

    private fun errorOf(status: Int, body: String): MessageResult {
        // The handler is looked up by name, so renaming it breaks this test. Its arguments are the
        // response, a success callback, a failure callback and a final null, and only the failure
        // callback records a result here.
        val handle = MyApi::class.java.declaredMethods.first { it.name == "handleApiResponse" }
        handle.isAccessible = true
        var result: MessageResult? = null
        handle.invoke(api, Response.error<Any>(status, body.toResponseBody()), { _: Any -> }, { r: MessageResult -> result = r }, null)
        return result!!
    }

    @Test
    fun errorResponsesBecomeMessageResults() {
        assertEquals(MessageResult(4002, "expired"), errorOf(403, """{"code": 4002, "message": "expired"}"""))
        // The fallbacks: without a code field the HTTP status becomes the code, a non-JSON body
        // gives a parse message, and an empty body gives an unknown-error message.
        assertEquals(MessageResult(500, "no code"), errorOf(500, """{"message": "no code"}"""))
        assertEquals(MessageResult(502, "Failed to parse error response"), errorOf(502, "<html>bad gateway</html>"))
        assertEquals(MessageResult(404, "Unknown error occurred"), errorOf(404, ""))
    }

    @Test
    fun aServerThatCannotBeReachedGives4101() {
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
        // so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val service = Retrofit.Builder().client(OkHttpClient()).baseUrl("http://127.0.0.1:$closedPort/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
        MyApi::class.java.getDeclaredField("ryoService").apply { isAccessible = true }.set(api, service)
        var result: MessageResult? = null
        api.callApiLogin("alice", "pass", {}, { result = it })
        // Up to 100 rounds of 50 ms, about five seconds, and the main looper is idled in each
        // round so that a callback posted to the main thread can run.
        repeat(100) {
            if (result == null) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertEquals(MessageResult(4101, "Failed to connect to server"), result)
        // The connect failure code 4101 maps to the service-unavailable string name.
        assertEquals("error_api_service_is_unavailable_right_now", result!!.stringName)
    }
}
