/*
 * Retries a request inside OkHttp's interceptor chain when it fails with a connection-level
 * exception, up to three attempts with a growing pause between them. HTTP error responses are
 * returned as they are and never retried. Exceptions of other types are rethrown at once, and once
 * the attempts run out the last exception is thrown.
 */
package com.norroro.android.api

import com.norroro.android.MyLogger
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Interceptor
import okhttp3.Response

class RetryInterceptor : Interceptor {
    // Call Fallback api
    private var failedDomains = ArrayList<String>()

    override fun intercept(chain: Interceptor.Chain): Response {
        // Reset failedDomains when it is full
        if (failedDomains.size == ApiConstant.apiDomains.size) {
            MyLogger.d(TAG, "Reset failedDomains => it is full")
            failedDomains.clear()
        }

        var exception: Exception? = null
        for (attempt in 1..MAX_RETRIES) {
            try {
                // proceed returns any HTTP response, including 4xx and 5xx, so only thrown
                // exceptions lead to another attempt.
                return chain.proceed(chain.request())
            } catch (e: Exception) {
                exception = e
                MyLogger.e(TAG, "Request failed (attempt $attempt/$MAX_RETRIES): ${e.message}")
                
                when (e) {
                    is UnknownHostException,
                    is ConnectException,
                    is SocketTimeoutException -> {
                        if (attempt < MAX_RETRIES) {
                            // The pause grows with the attempt number: after attempt 1 it is 1000
                            // ms, after attempt 2 it is 2000 ms, and after attempt 3 there is no
                            // pause. The calling OkHttp thread blocks while it sleeps.
                            Thread.sleep(RETRY_DELAY_MS * attempt) // Linear backoff
                        }
                    }
                    is IllegalStateException -> {
                        // Only IllegalStateException whose message mentions "closed" is retried;
                        // any other IllegalStateException is rethrown.
                        if (e.message?.contains("closed") == true) {
                            if (attempt < MAX_RETRIES) {
                                Thread.sleep(RETRY_DELAY_MS * attempt)
                            }
                        } else {
                            throw e
                        }
                    }
                    else -> throw e
                }
            }
        }
        
        throw exception ?: IOException("Failed to get response after $MAX_RETRIES retries")
    }

    companion object {
        private const val TAG = "RetryInterceptor"
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_MS = 1000L
    }
}
