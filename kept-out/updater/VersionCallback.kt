package com.norroro.android.updater

import com.google.gson.Gson
import com.norroro.android.MyLogger

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class VersionCallback(private val updater: ApkUpdater) : Callback {
    override fun onResponse(call: Call, response: Response) {

        // Read the json body:
        var body = response.body?.string()

        // Unpack it into a VersionMessage:
        val gson = Gson()
        updater.remoteVersionMessage = gson.fromJson(body, VersionMessage::class.java)

        if (updater.remoteVersionMessage != null) {
            val remoteVersion = updater.remoteVersionMessage!!
            if (remoteVersion.latestVersionCode > updater.versionCode) {
                MyLogger.d("remoteVersionMessage: ", "$remoteVersion")
                updater.showNewVersionPromptDialog()
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        MyLogger.e("ApkUpdater", "failed to get remote version: $e")
    }

}
