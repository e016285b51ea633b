/*
 * Implements DataRepository on one private SharedPreferences file. Each UserData field is stored
 * under its own key, and the server and error-log lists are stored as Gson JSON arrays.
 * getUserData assembles a UserData from those keys with per-field defaults, and saveUserData
 * writes them back; the login and check updates are read-copy-write cycles over that pair. The API
 * token is kept Base64-encoded under a separate key, with a plain key as fallback. Nothing is
 * cached in memory, since each call reads or writes the preferences directly.
 */
package com.norroro.android.data

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norroro.android.api.ErrorLog
import com.norroro.android.model.CheckResult
import com.norroro.android.model.LoginResult
import com.norroro.android.model.Server

import java.util.UUID

class SharedPreferencesDataRepository(
    context: Context,
) : DataRepository {

    private val prefFileName = ".appdata"
    private val preferences: SharedPreferences =
        context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Creates a random UUID on the first call and persists it, so later calls return the same
     * value until clearUserData wipes the file.
     */
    override fun getAppUid(): String {
        var appUid = preferences.getString("appUid", null)
        if (appUid == null) {
            appUid = UUID.randomUUID().toString()
            preferences.edit {
                putString("appUid", appUid)
            }
        }
        return appUid
    }

    /**
     * Missing keys fall back to defaults: empty strings for most fields, "aes-256-gcm" for the
     * cipher method and "jp" for the country code; the token and the two lists go through their
     * own readers.
     */
    override fun getUserData(): UserData {
        return UserData(
            username = preferences.getString("username", "") ?: "",
            apiToken = getEncodedApiToken(),
            plan = preferences.getString("plan", "") ?: "",
            expiredAt = preferences.getString("expiredAtString", "") ?: "",
            peerUid = preferences.getString("peerUid", "") ?: "",
            servers = getServers(),
            ssMethod = preferences.getString("ssMethod", "aes-256-gcm") ?: "aes-256-gcm",
            selectedServerUid = preferences.getString("selectedServerUid", "") ?: "",
            connectionUid = preferences.getString("connectionUid", "") ?: "",
            userCountryCode = preferences.getString("userCountryCode", "jp") ?: "jp",
            hotArticleID = preferences.getString("hotArticleID", "") ?: "",
            hasHotArticleOpened = preferences.getBoolean("hasHotArticleOpened", false),
            errorLogs = getErrorLogs(),
        )
    }

    override fun saveUserData(userData: UserData) {
        preferences.edit {
            putString("username", userData.username)
            // An empty token writes nothing, so the previously stored token survives; this helper
            // also commits its own separate edit.
            saveEncodedApiToken(userData.apiToken)
            putString("plan", userData.plan)
            putString("expiredAtString", userData.expiredAt)
            putString("peerUid", userData.peerUid)
            // Lists are stored as JSON, e.g. an empty server list becomes "[]", and are parsed
            // back by getServers and getErrorLogs.
            putString("servers", gson.toJson(userData.servers))
            putString("ssMethod", userData.ssMethod)
            putString("selectedServerUid", userData.selectedServerUid)
            putString("connectionUid", userData.connectionUid)
            putString("userCountryCode", userData.userCountryCode)
            putString("hotArticleID", userData.hotArticleID)
            putBoolean("hasHotArticleOpened", userData.hasHotArticleOpened)
            putString("errorLogs", gson.toJson(userData.errorLogs))
        }
    }

    private fun saveEncodedApiToken(apiToken: String) {
        if (apiToken.isNotEmpty()) {
            try {
                // 暗号化ではなくBase64エンコードのみ
                val encoded = android.util.Base64.encodeToString(
                    apiToken.toByteArray(),
                    android.util.Base64.NO_WRAP
                )
                preferences.edit {
                    putString("encodedApiToken", encoded)
                }
            } catch (e: Exception) {
                preferences.edit {
                    putString("apiToken", apiToken)
                }
            }
        }
    }

    private fun getEncodedApiToken(): String {
        // The encoded key takes precedence; the plain key is read only when the encoded key is
        // absent or fails to decode.
        val encoded = preferences.getString("encodedApiToken", null)
        if (encoded != null) {
            try {
                // Decodes with the platform default charset, matching the toByteArray call in
                // saveEncodedApiToken.
                return String(android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP))
            } catch (e: Exception) {
                return preferences.getString("apiToken", "") ?: ""
            }
        }
        return preferences.getString("apiToken", "") ?: ""
    }

    override fun updateUsername(username: String) {
        preferences.edit {
            putString("username", username)
        }
    }

    override fun clearUserData() {
        preferences.edit {
            // Removes every key, including appUid, so the next getAppUid call mints a new UUID.
            clear()
        }
    }

    override fun addErrorLog(errorLog: ErrorLog) {
        // Read-modify-write of the whole JSON array: each call appends one entry and rewrites the
        // full list.
        val errorLogs = getErrorLogs().toMutableList()
        errorLogs.add(errorLog)
        preferences.edit {
            putString("errorLogs", gson.toJson(errorLogs))
        }
    }

    override fun clearErrorLogs() {
        preferences.edit {
            // Writes an empty JSON array rather than removing the key, so getErrorLogs parses it
            // to an empty list.
            putString("errorLogs", "[]")
        }
    }

    override fun updateByLoginResult(loginResult: LoginResult) {
        // Starts from the stored data, so fields a login result does not carry, such as username
        // and selected server, keep their saved values; an empty token leaves the old one in
        // place.
        val userData = getUserData()
        saveUserData(
            userData.copy(
                apiToken = loginResult.token,
                plan = loginResult.plan,
                expiredAt = loginResult.expiredAt,
                peerUid = loginResult.peer,
                ssMethod = loginResult.ssMethod,
                servers = loginResult.servers,
            )
        )
    }

    override fun updateByCheckResult(checkResult: CheckResult) {
        // Same merge as updateByLoginResult, but the token and peer UID are left untouched.
        val userData = getUserData()
        saveUserData(
            userData.copy(
                plan = checkResult.plan,
                expiredAt = checkResult.expiredAt,
                ssMethod = checkResult.ssMethod,
                servers = checkResult.servers,
            )
        )
    }

    private fun getServers(): List<Server> {
        val serversString = preferences.getString("servers", null)
        return if (serversString != null) {
            // An anonymous TypeToken subclass keeps the generic List<Server> type, so Gson builds
            // Server objects rather than maps.
            val type = object : TypeToken<List<Server>>() {}.type
            gson.fromJson(serversString, type)
        } else {
            emptyList()
        }
    }

    private fun getErrorLogs(): List<ErrorLog> {
        val errorLogsString = preferences.getString("errorLogs", null)
        return if (errorLogsString != null) {
            // Same pattern as getServers; an absent key gives an empty list.
            val type = object : TypeToken<List<ErrorLog>>() {}.type
            gson.fromJson(errorLogsString, type)
        } else {
            emptyList()
        }
    }
}
