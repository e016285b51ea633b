/*
 * Acts as the process-wide application object. onCreate builds the data layer in dependency order
 * (repository, then device info provider, MyData, MyVpnManager and MyApi), then records package,
 * device and locale details in public fields. Other code reaches this object through getInstance
 * and uses its methods to start or stop the VPN, reset the app and run API checks. Those methods
 * pass success and failure callbacks to MyApi and report outcomes mostly as broadcast intents.
 * myData and hotArticle are the state shared between calls.
 */
package com.norroro.android

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import androidx.core.os.ConfigurationCompat
import com.norroro.android.api.MyApi
import com.norroro.android.data.AndroidDeviceInfoProvider
import com.norroro.android.data.DataRepository
import com.norroro.android.data.DeviceInfoProvider
import com.norroro.android.data.SharedPreferencesDataRepository
import com.norroro.android.model.Article
import com.norroro.android.utils.NetworkUtils
import com.norroro.android.vpn.MyVpnManager
import com.norroro.android.vpn.MyVpnNotification
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException

class MyApplication : Application() {
    private var packageNameString: String = ""
    val osName: String = "android"
    val productName: String = MyConstant.API_CLIENT_NAME
    var deviceManufacturer: String = ""
    var deviceName: String = ""
    var appName: String = ""
    var appVersionName: String = ""
    var appVersionCode: Int = 0
    var osVersion: String = ""
    var locale: String = ""

    /**
     * Null until the success callback of checkHotArticle assigns it; hasHotArticleToOpen and
     * markHotArticleOpened compare its uid with the values stored in myData.
     */
    var hotArticle: Article? = null // fetch hot article from api

    lateinit var myData: MyData

    lateinit var myVpnManager: MyVpnManager
    lateinit var myApi: MyApi

    // Data dependencies injected at application startup
    private lateinit var dataRepository: DataRepository
    private lateinit var deviceInfoProvider: DeviceInfoProvider

    // Application-level coroutine scope for async operations
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Assigned before the lateinit fields below, so a getInstance call made during the rest of
        // onCreate would get an object whose dependencies are not yet set.
        _instance = this

        // Initialize data layer dependencies
        dataRepository = SharedPreferencesDataRepository(applicationContext)
        // The repository has to exist first, because the provider, MyData and MyApi all take it as
        // a constructor argument.
        deviceInfoProvider = AndroidDeviceInfoProvider(applicationContext, dataRepository)

        // Initialize data classes with dependency injection
        myData = MyData(applicationContext, dataRepository)
        myVpnManager = MyVpnManager(applicationContext)
        myApi = MyApi(dataRepository, deviceInfoProvider)

        // Only packageName and the version fields are read from the result.
        val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        packageNameString = packageInfo.packageName
        appVersionName = packageInfo.versionName ?: ""
        // From API 28 the long version code is used; toInt() keeps its low 32 bits.
        appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toInt()
        } else {
            packageInfo.versionCode
        }
        // Device and app information initialization
        deviceManufacturer = Build.MANUFACTURER
        deviceName = Build.MODEL
        // A labelRes of 0 means the label has no string resource, so the non-localized label is
        // used, or an empty string when that is null too.
        appName = applicationInfo.run {
            if (labelRes == 0) nonLocalizedLabel?.toString() ?: ""
            else getString(labelRes)
        }
        osVersion = Build.VERSION.RELEASE
        // Takes the first locale in the configuration's list; for example, US English gives
        // "en_US".
        val systemLocale = ConfigurationCompat.getLocales(resources.configuration).get(0)
        locale = systemLocale?.toString() ?: ""

        MyLogger.d(TAG, exportString())
    }

    private fun exportString(): String {
        return "deviceInfo = ${deviceInfoProvider.deviceInfo}" +
                ",\ndata = ${myData}"
    }

    /**
     * Reset the app: removes the remote connection if the VPN is working,
     * destroys local data and clears the app's files.
     * This method does not wait for the API callback.
     */
    fun resetApp() {
        // When the VPN is working, myData.destroy() runs inside the API callback on both success
        // and failure. clearData() below runs straight away and does not wait for that callback.
        if (myVpnManager.isVpnWorking()) {
            myApi.callApiRemoveConnection(
                {
                    MyLogger.d(TAG, "remove remote connection")
                    myData.destroy()
                },
                { result ->
                    try {
                        MyLogger.e(TAG, "Error => ${result.stringName}")
                    } catch (exception: Exception) {
                        MyLogger.e(TAG, "Error => ${exception.printStackTrace()}")
                    }
                    myData.destroy()
                }
            )
            // Sent as soon as the remove request has been issued, not when its result arrives.
            sendBroadcast(Intent(MyVpnNotification.STOP_VPN))
        } else {
            myData.destroy()
        }
        clearData()
    }

    // Deletes everything in the app's data directory except "lib"
    private fun clearData() {
        // The parent of cacheDir is the app's data directory. Each entry in it except "lib" is
        // deleted recursively.
        val packageCacheDir = File(cacheDir.parent)
        if (packageCacheDir.exists()) {
            val files = packageCacheDir.list()!!
            for (file in files) {
                if (file == "lib")
                    continue
                deleteDir(File(packageCacheDir, file))
                MyLogger.i(TAG, "File /data/data/APP_PACKAGE/$file DELETED")
            }
        }
    }

    /**
     * Deletes depth-first, because File.delete() fails on a directory that still has entries. It
     * returns false at the first child that cannot be deleted, which leaves the rest in place.
     * clearData ignores the result.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()!!
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
        }
        return dir!!.delete()
    }

    /**
     * Example: if the stored ID is 5 and the article uid is 5, the result is false once it has
     * been opened and true otherwise. If the article uid is 6, the opened flag is reset and the
     * result is true. A null article always gives false.
     */
    fun hasHotArticleToOpen(): Boolean {
        if (hotArticle == null) {
            return false
        }
        if (hotArticle!!.uid == myData.hotArticleID && myData.hasHotArticleOpened) {
            return false
        }
        if (hotArticle!!.uid != myData.hotArticleID) {
            myData.hasHotArticleOpened = false
        }
        return true
    }

    /**
     * The opened flag is set to true even when hotArticle is null, and in that case the stored ID
     * stays unchanged.
     */
    fun markHotArticleOpened() {
        hotArticle?.let {
            myData.hotArticleID = it.uid
        }
        myData.hasHotArticleOpened = true
    }

    /**
     * True only when the current UI mode type is television; other modes, such as desk or car,
     * give false.
     */
    fun isTelevision(): Boolean {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * This check and the two below read fields from deviceInfoProvider.deviceInfo and do no
     * detection of their own.
     */
    fun hasGooglePlayServices(): Boolean {
        return deviceInfoProvider.deviceInfo.hasGooglePlayServices
    }

    fun isAmazonDevice(): Boolean {
        return deviceInfoProvider.deviceInfo.isAmazonDevice
    }

    fun isNotSupportedDevice(): Boolean {
        return deviceInfoProvider.deviceInfo.isNotSupportedDevice
    }

    /**
     * Looks up the installer of the hard-coded package name, using getInstallSourceInfo on API 30
     * and later. Any Throwable gives null.
     */
    private fun getInstallerPackageName(context: Context): String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val source = context.packageManager
                    .getInstallSourceInfo("com.norroro.androidtv.app")
                source.installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager
                    .getInstallerPackageName("com.norroro.androidtv.app")
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Any installer other than the two listed, including null, maps to "unknown store".
     */
    fun getAppStore(): String {
        val installerPackageName = getInstallerPackageName(this)
        if (installerPackageName == "com.android.vending") {
            return "Google Play"
        } else if (installerPackageName == "com.amazon.venezia") {
            return "Amazon Appstore"
        }
        return "unknown store"
    }

    fun checkNetworkAvailable(): Boolean {
        return NetworkUtils.isNetworkAvailable(this)
    }

    /**
     * Returns before the probe finishes. The VPN service is stopped only when the VPN is connected
     * and the global internet check fails.
     */
    fun checkGlobalInternetAvailableIfVpnConnected() {
        if (!myVpnManager.isVpnConnected()) {
            MyLogger.d(TAG, "VPN is not connected")
            return
        }

        scope.launch {
            if (NetworkUtils.isGlobalInternetAvailable(this@MyApplication)) {
                MyLogger.d(TAG, "GlobalInternetAvailable is available")
            } else {
                MyLogger.d(TAG, "GlobalInternetAvailable is not available")
                myVpnManager.stopVpnService()
            }
        }
    }

    /**
     * With no network, only NETWORK_IS_NOT_AVAILABLE is broadcast. Otherwise VPN_CONNECTING is
     * broadcast first, and then the prepare-connection API decides what follows.
     */
    fun startVpnConnection() {
        if (!checkNetworkAvailable()) {
            MyLogger.e(TAG, "Network is not available")
            sendBroadcast(Intent(MyNotification.NETWORK_IS_NOT_AVAILABLE))
            return
        }

        sendBroadcast(Intent(MyVpnNotification.VPN_CONNECTING))
        myApi.callApiPrepareConnection(
            {
                // leafConfig and the server name are read from myData when the callback runs,
                // after the API has answered.
                if (myData.getSelectedServer() != null) {
                    myVpnManager.startVpnService(myData.leafConfig, myData.getSelectedServer()?.name)
                }
            },
            { result ->
                MyLogger.e(TAG, "connecting api Error => ${result.stringName}")
                // VPN_DISCONNECTED comes first, followed by API_RESPONSE_ERROR carrying the error
                // name as an extra.
                sendBroadcast(Intent(MyVpnNotification.VPN_DISCONNECTED))
                val i = Intent(MyNotification.API_RESPONSE_ERROR)
                i.putExtra(MyNotification.API_RESPONSE_ERROR_EXTRA_MSG_NAME, result.stringName)
                sendBroadcast(i)
            }
        )
    }

    /**
     * True once onCreate has assigned _instance.
     */
    fun isApplicationValid(): Boolean {
        return try {
            _instance != null
        } catch (e: Exception) {
            MyLogger.e(TAG, "Application state check failed: ${e.message}")
            false
        }
    }

    /**
     * Exceptions from stopVpnService are logged and not rethrown to the caller.
     */
    fun stopVpnConnection() {
        MyLogger.d(TAG, "calling myVpnManager.stopVpnService() >>>>")
        try {
            myVpnManager.stopVpnService()
        } catch (e: Exception) {
            MyLogger.e(TAG, "Error while myVpnManager.stopVpnService(): ${e.message}")
        }
    }

    /**
     * Needs both a stored connection uid and a VPN in the disconnected state.
     */
    fun clearUselessConnectionSessionFromApi() {
        if (myData.connectionUid.isEmpty()) {
            MyLogger.d(TAG, "No remote connection to remove")
            return
        }
        if (!myVpnManager.isVpnDisconnected()) {
            MyLogger.d(TAG, "VPN is still connected, cannot remove connection")
            return
        }

        myApi.callApiRemoveConnection(
            {
                // Clearing the uid makes later calls return early. After a failure the uid is
                // kept, so a later call tries the removal again.
                myData.connectionUid = ""
            },
            { result ->
                try {
                    MyLogger.e(TAG, "Error => ${result.stringName}")
                } catch (exception: Exception) {
                    MyLogger.e(TAG, "Error => ${exception.printStackTrace()}")
                }
            }
        )
    }

    fun checkVpnConnection() {
        // Only sends the VPN_PING broadcast; the check itself is done by whatever receives it.
        sendBroadcast(Intent(MyVpnNotification.VPN_PING))
    }

    fun checkUserExpiration() {
        myApi.callApiUserCheck(
            {
                // Receivers learn of success only through USER_CHECKED; a failure is just logged.
                sendBroadcast(Intent(MyNotification.USER_CHECKED))
            },
            { result ->
                try {
                    MyLogger.e(TAG, "Error => ${result.stringName}")
                } catch (exception: Exception) {
                    MyLogger.e(TAG, "Error => ${exception.printStackTrace()}")
                }
            }
        )
    }

    fun checkHotArticle() {
        myApi.callApiHotArticle(
            { article ->
                MyLogger.d(TAG, "checked hot article: $article")
                this.hotArticle = article
                // Receivers of HAS_NEW_ARTICLE can then call hasHotArticleToOpen to decide whether
                // to show the article.
                this.sendBroadcast(Intent(MyNotification.HAS_NEW_ARTICLE))
            },
            { result ->
                try {
                    MyLogger.e(TAG, "Error => ${result.stringName}")
                } catch (exception: Exception) {
                    MyLogger.e(TAG, "Error => ${exception.printStackTrace()}")
                }
            }
        )
    }

    /**
     * Report any error logs to the API if network is available
     */
    @Throws(JSONException::class)
    fun reportErrors() {
        // Returns early when there are no error logs or no network. The success callback is empty,
        // so myData.errorLogs is not changed here.
        val errorLogs = myData.errorLogs
        if (errorLogs == null || errorLogs.isEmpty()) {
            return
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            return
        }

        myApi.callApiReportError(
            {

            },
            { result ->
                try {
                    MyLogger.e(TAG, "Error => ${result.stringName}")
                } catch (exception: Exception) {
                    MyLogger.e(TAG, "Error => ${exception.printStackTrace()}")
                }
            }
        )
    }

    companion object {
        private const val TAG = "MyApplication"
        private var _instance: MyApplication? = null

        /**
         * Throws IllegalStateException when called before onCreate has assigned _instance.
         */
        fun getInstance(): MyApplication {
            return _instance ?: throw IllegalStateException("Application not initialized")
        }
    }
}
