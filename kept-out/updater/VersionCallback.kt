/*
 * Receives the version JSON response, parses it with Gson into a VersionMessage stored on the
 * updater, and shows the update prompt when the remote version code is strictly higher than the
 * installed one.
 */
package com.norroro.android.updater

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.norroro.android.MyLogger

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class VersionCallback(private val updater: ApkUpdater) : Callback {
    override fun onResponse(call: Call, response: Response) {
        // A failed status only logs the code; nothing is prompted.
        if (!response.isSuccessful) {
            response.close()
            MyLogger.e("ApkUpdater", "failed to get remote version: ${response.code}")
            return
        }

        // Read the json body:
        var body = response.body?.string()

        // Unpack it into a VersionMessage:
        val gson = Gson()
        // Malformed JSON leaves remoteVersionMessage null, so no prompt follows.
        updater.remoteVersionMessage = try {
            gson.fromJson(body, VersionMessage::class.java)
        } catch (e: JsonParseException) {
            MyLogger.e("ApkUpdater", "failed to read remote version: $e")
            null
        }

        if (updater.remoteVersionMessage != null) {
            val remoteVersion = updater.remoteVersionMessage!!
            // For example installed 41 and remote 42 prompts; equal codes do not.
            if (remoteVersion.latestVersionCode > updater.versionCode) {
                MyLogger.d("remoteVersionMessage: ", "$remoteVersion")
                updater.showNewVersionPromptDialog()
            }
        }
    }

    /**
     * Network failures are only logged.
     */
    override fun onFailure(call: Call, e: IOException) {
        MyLogger.e("ApkUpdater", "failed to get remote version: $e")
    }

}
