/*
 * Checks the string resource name that each API result code maps to. The two server-unavailable
 * codes share one name, and 500 gives the unknown-error name.
 */
package com.norroro.android.model

import org.junit.Assert.assertEquals
import org.junit.Test

class MessageResultTest {

    @Test
    fun apiCodesMapToStringNames() {
        val names = mapOf(
            4001 to "error_api_auth_failed",
            4002 to "error_api_account_has_expired",
            4003 to "error_api_account_has_been_terminated",
            4004 to "error_api_account_has_been_suspended",
            4005 to "error_api_reached_simultaneous_limit",
            4006 to "error_api_reached_bandwidth_limit",
            4101 to "error_api_service_is_unavailable_right_now",
            4102 to "error_api_this_server_is_unavailable",
            4103 to "error_api_this_server_is_unavailable",
            500 to "error_unknown",
        )
        for ((code, name) in names) assertEquals(name, MessageResult(code, "").stringName)
    }
}
