/*
 * Checks a remote JSON version file and, when its version code is higher than the installed one,
 * offers to download and install a newer APK. start() fetches the JSON with an asynchronous call
 * whose result goes to VersionCallback, which fills remoteVersionMessage and calls
 * showNewVersionPromptDialog. Choosing download opens a progress dialog, streams the APK into the
 * app's files directory through a client whose interceptor reports progress, then launches the
 * package installer on the file. Dialog and progress views are touched inside runOnUiThread, since
 * the network callbacks arrive on other threads.
 */
package com.norroro.android.updater

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import com.norroro.android.MyLogger
import com.norroro.android.R

import java.io.File

import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlin.system.exitProcess

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import okio.BufferedSink
import okio.buffer
import okio.sink

// Use OkHttp callback.

class ApkUpdater(context: Context) {

    /**
     * Set in init from the constructor's context; if that context is not an Activity the cast
     * fails and the error is logged, and later reads of activity or apkFile throw.
     */
    private lateinit var activity: Activity
    private lateinit var apkFile: File
    /**
     * Filled by showDownloadDialog before the download starts; progressListener dereferences both
     * with !!, so that order must hold.
     */
    private var progressBar: ProgressBar? = null
    private var progressPercent: TextView? = null

    private var jsonUrl: String? = null

    /**
     * Written by VersionCallback from the parsed JSON; showDownloadDialog reads its url.
     */
    var remoteVersionMessage: VersionMessage? = null

    var packageName: String = ""
    var versionName: String = ""
    /**
     * Compared against the remote latestVersionCode; stays 0 if the package info could not be
     * read.
     */
    var versionCode: Int = 0

    // Used to show the download progress
    private val progressListener: ProgressListener = object : ProgressListener {
        override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
            // For example 512 of 2048 bytes gives 0.25 × 100 = 25, shown as "25%".
            val percent = (bytesRead/ contentLength.toFloat() * 100).roundToInt()

            // Called on the download thread, so the views are changed on the UI thread.
            activity.runOnUiThread {
                progressBar!!.progress = percent
                progressPercent!!.text = "$percent%"

            }

            if (done) {
                MyLogger.d(TAG, "<<<<<<<<<<<<<<<download finished")
            }
        }
    }

    // Used to download file
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addNetworkInterceptor { chain ->
            val networkResponse = chain.proceed(chain.request())
            // wrap the original response body with our own response body
            networkResponse.body?.let {
                // The body is swapped for a DownloadProgressBody given progressListener, so
                // reading it in downloadApk drives the progress updates; a response without a body
                // passes through unchanged.
                return@addNetworkInterceptor networkResponse.newBuilder()
                    .body(DownloadProgressBody(it, progressListener))
                    .build()
            }

            networkResponse
        }
        .build()

    init{

        // Grab what we want to use in the application:
        try {
            this.activity = context as Activity
            apkFile = File(activity.filesDir, APK_FILE_NAME)

            // Get the app package name, version name, version code on the phone:
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            packageName = packageInfo.packageName
            versionName = packageInfo.versionName
            // From Android P the 64-bit longVersionCode is truncated to Int, which keeps its lower
            // 32 bits, the classic versionCode.
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt() else packageInfo.versionCode
        } catch (e: Exception) {
            MyLogger.e(TAG, "failed to get local version: " + e)
        }
    }

    // Tell the updater where to get the VERSION JSON file
    fun setUpdateJSON(jsonUrl: String): ApkUpdater {
        // Returns this so the call can be chained before start().
        this.jsonUrl = jsonUrl
        return this
    }

    // Go off and check for a new version (using a thread)
    // Looks for a remote json file containing version info
    fun start(){

        // Clears an APK left from an earlier run before any new check, even when no URL is set.
        deleteApkFile()

        if (jsonUrl.isNullOrBlank()) {
            MyLogger.e(TAG, "jsonUrl is not defined")
            return
        }
        val client = OkHttpClient.Builder().build()
        thread {
            val request = Request.Builder()
                .url(jsonUrl!!)
                .build()
            // The call runs asynchronously; VersionCallback gets the result and updates this
            // updater.
            val call = client.newCall(request)


            // This is what is called from call.enqueue
            call.enqueue(VersionCallback(this))

        }
    }

    /**
     * Called from VersionCallback on a network thread. Download opens the progress dialog; close
     * finishes the activity and ends the process with status 0.
     */
    internal fun showNewVersionPromptDialog() {

        activity.runOnUiThread {

            val dialog = AlertDialog.Builder(activity)
            dialog.setTitle(R.string.title_current_version_is_outdated)
            val ad = dialog.create()
            val view = View.inflate(activity, R.layout.dialog_new_version, null)
            ad.setView(view)
            ad.show()

            val downloadButton: Button = view.findViewById(R.id.btn_apk_download)
            downloadButton.requestFocus()
            downloadButton.setOnClickListener {
                ad.dismiss()
                showDownloadDialog()
            }

            val closeButton: Button = view.findViewById(R.id.btn_close_app)
            closeButton.setOnClickListener {
                ad.dismiss()
                activity.finish()
                exitProcess(0)
            }

        }
    }

    /**
     * remoteVersionMessage must be non-null here, which holds when reached through the prompt.
     */
    private fun showDownloadDialog() {

        activity.runOnUiThread {

            // Set up the download dialog to show the progress:
            val dialog = AlertDialog.Builder(activity)
            dialog.setTitle(R.string.title_downloading)
            val ad = dialog.create()
            val view = View.inflate(activity, R.layout.dialog_download, null)
            ad.setView(view)
            ad.show()
            progressBar = view.findViewById(R.id.download_progress_bar)
            progressPercent = view.findViewById(R.id.download_progress_percent)

            // now start download the apk:
            downloadApk(remoteVersionMessage!!.url)

        }
    }

    /**
     * Runs on a new thread: a failed status is thrown and logged, a missing body or source ends
     * quietly, otherwise the whole body is written to apkFile, both streams are closed by use, and
     * only then is installApk called. Errors from installApk land in the same catch.
     */
    private fun downloadApk(apkUrl: String) {
        MyLogger.d(TAG, ">>>>>>>>>>>>>>>>>>>>download and save as " + apkFile)

        Thread(Runnable {
            try {
                val request: Request = Request.Builder()
                    .url(apkUrl)
                    .build()
                val response: Response = okHttpClient.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    throw Exception("Request failed")
                }
                val body = response.body?: return@Runnable
                val bodySource = body.source()?: return@Runnable
                bodySource.use { source ->
                    apkFile.sink().buffer().use { sink: BufferedSink ->
                        sink.writeAll(source)
                    }
                }
                // The installer starts once the whole file is written and closed
                installApk()

            } catch (e: Exception) {
                e.printStackTrace()
                MyLogger.e(TAG, "failed to download: " + e)
            }
        }).start()
    }

    /**
     * Shares the file through FileProvider under the authority packageName + ".provider", which
     * must be declared with a path covering filesDir; the read grant lets the installer open the
     * content URI.
     */
    private fun installApk() {
        val uriForFile = FileProvider.getUriForFile(activity, activity.packageName + ".provider", apkFile)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
        intent.setDataAndType(uriForFile, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }

    /**
     * Errors, including apkFile not yet being initialized, are only logged.
     */
    private fun deleteApkFile() {
        try {
            if (apkFile.exists()) {
                apkFile.delete()
            }
        } catch (e: Exception) {
            MyLogger.e(TAG, "delete Apk file error: " + e)
        }
    }


    companion object {
        private const val TAG = "ApkUpdater"
        /**
         * Fixed name under filesDir, so each download overwrites the same file.
         */
        const val APK_FILE_NAME = "update.apk"
    }
}
