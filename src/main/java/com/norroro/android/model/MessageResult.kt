/*
 * Pairs an API result code with its message and turns the numeric code into a fixed error key
 * name, which callers can use to pick localized text.
 */
package com.norroro.android.model

import java.io.Serializable

data class MessageResult (
    public var code: Int,
    val message: String,
) : Serializable {
    val stringName: String get() {
        // The code is matched as its decimal text: 4102 and 4103 give the same unavailable-server
        // key, and any unlisted code, such as 200, falls to error_unknown.
        return when (code.toString()) {
            "4001" -> { "error_api_auth_failed" }
            "4002" -> { "error_api_account_has_expired" }
            "4003" -> { "error_api_account_has_been_terminated" }
            "4004" -> { "error_api_account_has_been_suspended" }
            "4005" -> { "error_api_reached_simultaneous_limit" }
            "4006" -> { "error_api_reached_bandwidth_limit" }
            "4101" -> { "error_api_service_is_unavailable_right_now" }
            "4102" -> { "error_api_this_server_is_unavailable" }
            "4103" -> { "error_api_this_server_is_unavailable" }
            else -> { "error_unknown" }
        }
    }
}
