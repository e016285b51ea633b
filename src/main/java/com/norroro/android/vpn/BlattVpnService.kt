/*
 * Runs a VPN service that builds a tun interface capturing all IPv4 traffic, writes a tunnel
 * config with that interface's fd and local database paths filled in, and hands the config to a
 * TunnelInstance to run. onStartCommand does the setup and then starts two coroutine loops: one
 * samples this app's byte counters every second, and the other checks global internet every five
 * minutes and stops the VPN when it is gone. The atomic running flag is shared by both loops, the
 * broadcast receiver and stopVpn, and clearing it ends the loops. Other components reach the live
 * service through the static instance or the binder and read elapsed time and traffic through the
 * public getters. Broadcasts announce the connected, disconnecting and disconnected states.
 */
package com.norroro.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.TrafficStats
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import com.norroro.android.MyLogger
import com.norroro.android.R
import com.norroro.android.utils.NetworkUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import steins.matrix.blatt.TunnelInstance
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

class BlattVpnService : VpnService() {

    /**
     * Bound clients call getService on this binder to get the live service; onBind returns the
     * same binder for every intent.
     */
    private val binder = object : Binder() {
        fun getService(): BlattVpnService = this@BlattVpnService
    }

    private var tunnelInstance: TunnelInstance? = null
    private var vpnInterface: ParcelFileDescriptor? = null
    private var serviceName: String = "NorroRo"
    /**
     * Set true only after the tunnel starts in onStartCommand and cleared by stopVpn and
     * cleanupVpnResources; it is read from IO coroutines and the receiver, so it is atomic.
     */
    private var running = AtomicBoolean()
    /**
     * Two separate scopes let onDestroy cancel each loop's scope on its own.
     */
    private val vpnCheckScope = CoroutineScope(Dispatchers.IO)
    private val trafficMonitorScope = CoroutineScope(Dispatchers.IO)

    /**
     * A start time of 0 means no tunnel has started, and getElapsedTime then reports 0.
     */
    private var vpnStartTime: Long = 0
    private var startRxBytes: Long = 0
    private var startTxBytes: Long = 0
    /**
     * Bytes since the start baseline, written by the monitor coroutine and read by the getters.
     */
    private var currentRxBytes: Long = 0
    private var currentTxBytes: Long = 0

    private var trafficMonitorJob: Job? = null
    private var vpnCheckJob: Job? = null

    companion object {
        const val LEAF_CONFIG = "leafConfig"
        const val SERVER_TITLE = "serverTitle"

        private const val PRIVATE_VLAN4_CLIENT = "10.255.0.1"
        private const val PRIVATE_VLAN4_ROUTER = "1.1.1.1"
        private const val VPN_MTU = 1500
        private const val TAG = "BlattVpnService"
        /**
         * Five minutes, which is 300,000 ms.
         */
        private const val CHECK_INTERVAL = 5 * 60 * 1000L
        private const val DB_FILE_SITE = "site.dat"
        private const val DB_FILE_GEO = "geo.mmdb"

        /**
         * Set in onCreate and cleared in onDestroy; volatile so other threads see the current
         * value.
         */
        @Volatile
        private var instance: BlattVpnService? = null

        fun getInstance(): BlattVpnService? {
            return instance
        }

        /**
         * False when no service exists or when it exists but no tunnel is running.
         */
        fun isServiceAlive(): Boolean {
            return instance?.isRunning() ?: false
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    private fun isRunning(): Boolean {
        return running.get()
    }

    /**
     * Cancelling first keeps repeated starts from stacking loops. The first check waits 30 s, and
     * once stopVpn runs the loop returns at once.
     */
    private fun startVpnActivityCheck() {
        vpnCheckJob?.cancel()
        vpnCheckJob = vpnCheckScope.launch {
            delay(30000)
            while (running.get()) {
                val isInternetAvailable = NetworkUtils.isGlobalInternetAvailable(this@BlattVpnService)
                if (!isInternetAvailable) {
                    MyLogger.d(TAG, "Global internet is not available. Stopping VPN service.")
                    stopVpn()
                    return@launch
                }
                delay(CHECK_INTERVAL)
            }
        }
    }

    /**
     * The tunnel is shut down before the interface is closed, and nulling the fields makes a
     * second call skip them. If a step throws, the later steps are skipped and only the error is
     * logged.
     */
    private fun cleanupVpnResources() {
        try {
            MyLogger.d(TAG, "Cleaning up VPN resources")

            tunnelInstance?.shutdown()
            tunnelInstance = null

            vpnInterface?.close()
            vpnInterface = null

            running.set(false)

            MyLogger.d(TAG, "VPN resources cleaned up successfully")
        } catch (e: Exception) {
            MyLogger.e(TAG, "Error during VPN resource cleanup: ${e.message}")
        }
    }

    /**
     * May run more than once, from the check loop, the receiver and onDestroy. The finally block
     * sends the disconnected broadcast even when a step throws. The check loop is not cancelled
     * here; it ends when it next wakes and sees running cleared.
     */
    private fun stopVpn() {
        try {
            sendBroadcast(Intent(MyVpnNotification.VPN_DISCONNECTING))

            running.set(false)

            trafficMonitorJob?.cancel()

            cleanupVpnResources()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                @Suppress("DEPRECATION")
                stopForeground(true)
            }
            stopSelf()
            MyLogger.d(TAG, "VPN service stopped successfully.")
        } catch (e: Exception) {
            MyLogger.e(TAG, "Error while stopping VPN: ${e.message}")
        } finally {
            sendBroadcast(Intent(MyVpnNotification.VPN_DISCONNECTED))
        }
    }

    /**
     * Only creates a low-importance notification channel whose id and name are serviceName. It
     * runs from onCreate, before any start can change serviceName, so the channel uses the default
     * name.
     */
    private fun startForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                serviceName, serviceName, NotificationManager.IMPORTANCE_LOW
            )
            channel.lightColor = Color.BLUE
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            service.createNotificationChannel(channel)
        }
    }

    /**
     * Ping gets a pong only while a tunnel runs, so a silent reply tells the sender the VPN is
     * down.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                MyVpnNotification.VPN_PING -> {
                    if (running.get()) {
                        sendBroadcast(Intent(MyVpnNotification.VPN_PONG))
                    }
                }
                MyVpnNotification.STOP_VPN -> {
                    MyLogger.d(TAG, "Stopping VPN service from broadcast receiver")
                    stopVpn()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        instance = this
        startForeground()

        // From Android 13 the receiver is registered as not exported. One receiver object serves
        // both actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, IntentFilter(MyVpnNotification.VPN_PING), Context.RECEIVER_NOT_EXPORTED)
            registerReceiver(broadcastReceiver, IntentFilter(MyVpnNotification.STOP_VPN), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(broadcastReceiver, IntentFilter(MyVpnNotification.VPN_PING))
            registerReceiver(broadcastReceiver, IntentFilter(MyVpnNotification.STOP_VPN))
        }
    }

    /**
     * The receiver is unregistered and both scopes are cancelled before stopVpn, so neither the
     * receiver nor a loop can act during teardown; instance is cleared last.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            Log.d(TAG, "onDestroy called")
            unregisterReceiver(broadcastReceiver)
            trafficMonitorScope.cancel()
            vpnCheckScope.cancel()
            stopVpn()
            instance = null
        } catch (e: Exception) {
            MyLogger.e(TAG, "Error in onDestroy: ${e.message}")
        }
    }

    /**
     * Returns START_NOT_STICKY on every path. A non-null prepare result means the user has not
     * granted VPN consent yet, and a blank config also aborts before anything is built.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prepare = prepare(this)
        if (prepare != null) {
            Log.d(TAG, "VPN not prepared, handling in another activity.")
            return START_NOT_STICKY
        }

        val args = intent?.extras
        val leafConfig = args?.getString(LEAF_CONFIG) ?: ""

        if (leafConfig.isBlank()) {
            Log.e(TAG, "Leaf config is null or blank")
            return START_NOT_STICKY
        }

        intent?.getStringExtra(SERVER_TITLE)?.let {
            serviceName = it
        }

        // A start while a tunnel is up replaces it, so the old tunnel and interface are shut down
        if (running.get()) cleanupVpnResources()
        tunnelInstance = TunnelInstance(this)

        vpnInterface = Builder()
            .setSession(serviceName)
            .setMtu(VPN_MTU)
            .addAddress(PRIVATE_VLAN4_CLIENT, 30)
            .addDnsServer(PRIVATE_VLAN4_ROUTER)
            .addRoute("0.0.0.0", 0)
            .establish()

        try {
            vpnInterface?.let { protect(it.fd) }
            MyLogger.d(TAG, "VPN interface protected successfully")
        } catch (e: Exception) {
            MyLogger.e(TAG, "Failed to protect VPN interface: ${e.message}")
        }

        // Fill the config placeholders with the tun fd and the local database paths
        val configFile = File(filesDir, "config.conf")
        // detachFd hands the raw fd to the tunnel, and the ParcelFileDescriptor no longer owns it.
        var finalConfig = leafConfig.replace(
            "REPLACE-ME-WITH-THE-FD",
            vpnInterface?.detachFd()?.toString() ?: "-1"
        )
        finalConfig = finalConfig.replace("SITE-DATA-FILE-PATH", File(filesDir, DB_FILE_SITE).toString())
        finalConfig = finalConfig.replace("GEO-MMDB-FILE-PATH", File(filesDir, DB_FILE_GEO).toString())

        // Overwritten on every start, so the file always holds the latest config.
        FileOutputStream(configFile).use { it.write(finalConfig.toByteArray()) }

        // Runs before the tunnel starts, so the database paths written into the config point at
        // files that exist.
        copyGeoAndSiteRawFilesToConfigDir()

        tunnelInstance?.start(configFile)
        // Set after start so the loops launched below see a running tunnel.
        running.set(true)

        sendBroadcast(Intent(MyVpnNotification.VPN_CONNECTED))

        startTrafficMonitor()

        startVpnActivityCheck()

        return START_NOT_STICKY
    }

    /**
     * Copies each raw resource only when no file of that name exists, so files already present are
     * kept across starts. If the directory listing is null, nothing is copied.
     */
    private fun copyGeoAndSiteRawFilesToConfigDir() {
        val filesList = filesDir.list()

        filesList?.let {
            if (!filesList.contains(DB_FILE_SITE)) {
                val siteBytes = resources.openRawResource(R.raw.site).use { it.readBytes() }
                openFileOutput(DB_FILE_SITE, Context.MODE_PRIVATE).use { site ->
                    site.write(siteBytes)
                }
            }
            if (!filesList.contains(DB_FILE_GEO)) {
                val geoBytes = resources.openRawResource(R.raw.geo).use { it.readBytes() }
                openFileOutput(DB_FILE_GEO, Context.MODE_PRIVATE).use { geo ->
                    geo.write(geoBytes)
                }
            }
        }
    }

    /**
     * Counters are per-app uid, so they count all of this app's traffic. For example, a baseline
     * of 10,000,000 received bytes and a reading of 12,500,000 stores 2,500,000.
     */
    private fun startTrafficMonitor() {
        try {
            trafficMonitorJob?.cancel()

            vpnStartTime = System.currentTimeMillis()

            val uid = applicationInfo.uid
            startRxBytes = TrafficStats.getUidRxBytes(uid)
            startTxBytes = TrafficStats.getUidTxBytes(uid)

            trafficMonitorJob = trafficMonitorScope.launch {
                while (running.get() && isActive) {
                    try {
                        val currentRxBytes = TrafficStats.getUidRxBytes(uid)
                        val currentTxBytes = TrafficStats.getUidTxBytes(uid)

                        val diffRxBytes = currentRxBytes - startRxBytes
                        val diffTxBytes = currentTxBytes - startTxBytes

                        this@BlattVpnService.currentRxBytes = diffRxBytes
                        this@BlattVpnService.currentTxBytes = diffTxBytes

                        delay(1000)
                    } catch (e: Exception) {
                        MyLogger.e(TAG, "Error getting traffic stats: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            MyLogger.e(TAG, "Error starting traffic monitor: ${e.message}")
        }
    }

    /**
     * Returns milliseconds since the last traffic-monitor start, or 0 before any start.
     */
    private fun getElapsedTime(): Long {
        return if (vpnStartTime > 0) {
            System.currentTimeMillis() - vpnStartTime
        } else {
            0
        }
    }

    /**
     * For example, 3,725,000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5,
     * which prints as "01:02:05". Hours are not wrapped, so 25 hours prints as "25".
     */
    fun getElapsedTimeString(): String {
        val diffMillis = getElapsedTime()

        val hours = (diffMillis / (1000 * 60 * 60))
        val minutes = (diffMillis / (1000 * 60)) % 60
        val seconds = (diffMillis / 1000) % 60

        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    fun getTrafficDataString(): String {
        val download = formatDataSize(currentRxBytes)
        val upload = formatDataSize(currentTxBytes)
        return "↓ $download,↑ $upload"
    }

    /**
     * Uses 1024-based thresholds. For example, 1,572,864 bytes gives kb 1536 and mb 1.5, which
     * prints as "1.50 MB". Under 1024 bytes the raw count is shown, and the decimal separator
     * follows the default locale.
     */
    private fun formatDataSize(bytes: Long): String {
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0

        return when {
            gb >= 1 -> String.format("%.2f GB", gb)
            mb >= 1 -> String.format("%.2f MB", mb)
            kb >= 1 -> String.format("%.2f KB", kb)
            else -> "$bytes Bytes"
        }
    }

    /**
     * The total fields get the same since-start values as the current fields.
     */
    fun getTrafficData(): TrafficData {
        return TrafficData(
            currentRxBytes,
            currentTxBytes,
            currentRxBytes,
            currentTxBytes,
            getElapsedTime()
        )
    }

    /**
     * Byte counts are since the tunnel started, and elapsedTime is in milliseconds.
     */
    data class TrafficData(
        val currentRxBytes: Long,
        val currentTxBytes: Long,
        val totalRxBytes: Long,
        val totalTxBytes: Long,
        val elapsedTime: Long
    )

}
