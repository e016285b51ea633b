/*
 * Immutable user session state whose defaults (empty strings, false, empty lists) describe a
 * logged-out user. Computed properties derive the login, connection and server-selection checks,
 * the bearer header, and a Gson JSON string of the error logs, recomputed on each read.
 */
package com.norroro.android.data

import com.google.gson.Gson
import com.norroro.android.api.ErrorLog
import com.norroro.android.model.Server

data class UserData(
    val username: String = "",
    val plan: String = "",
    val userCountryCode: String = "",
    val apiToken: String = "",
    val peerUid: String = "",
    val connectionUid: String = "",
    val expiredAt: String = "",
    val ssMethod: String = "",
    val acceptedAgreement: Boolean = false,
    val hotArticleID: String = "",
    val hasHotArticleOpened: Boolean = false,
    val selectedServerUid: String = "",
    val errorLogs: List<ErrorLog> = emptyList(),
    val servers: List<Server> = emptyList()
) {
    /**
     * Requires both peerUid and apiToken to be non-blank, so whitespace-only values count as
     * missing.
     */
    fun isLoggedIn(): Boolean {
        return peerUid.isNotBlank() && apiToken.isNotBlank()
    }

    val apiTokenHeader: String get() = "Bearer $apiToken"

    val errorLogsJsonString: String get() = Gson().toJson(errorLogs)

    val hasConnection: Boolean get() = connectionUid.isNotBlank()

    val hasEverServerSelected: Boolean get() = selectedServerUid.isNotBlank()

    /**
     * Checks username instead of peerUid, unlike isLoggedIn.
     */
    fun isValid(): Boolean {
        return username.isNotBlank() && apiToken.isNotBlank()
    }
}
