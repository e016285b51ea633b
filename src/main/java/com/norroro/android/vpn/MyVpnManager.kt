/*
 * Keeps an in-process view of the VPN connection state and starts or stops BlattVpnService. The
 * constructor registers one receiver for five state actions, and each action received sets
 * myVpnState and is followed by a VPN_STATE_CHANGED broadcast, so other code can listen for that
 * single action and then read the is* helpers. Starting passes the config to the service through
 * intent extras, while stopping is a STOP_VPN broadcast. The elapsed-time and traffic strings are
 * read from the running service instance.
 */
package com.norroro.android.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.norroro.android.MyLogger

class MyVpnManager(
    contextObj: Context
) {

    private var myContext: Context = contextObj

    /**
     * Begins as DISCONNECTED even if the service is already running, and afterwards follows only
     * the broadcasts received since construction.
     */
    var myVpnState: VpnState = VpnState.DISCONNECTED

    /**
     * PONG and CONNECTED both map to CONNECTED, and the state-changed broadcast goes out for every
     * action received, even when the state doesn't change.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                MyVpnNotification.VPN_PONG -> {
                    myVpnState = VpnState.CONNECTED
                }
                MyVpnNotification.VPN_DISCONNECTED -> {
                    myVpnState = VpnState.DISCONNECTED
                }
                MyVpnNotification.VPN_CONNECTING -> {
                    myVpnState = VpnState.CONNECTING
                }
                MyVpnNotification.VPN_DISCONNECTING -> {
                    myVpnState = VpnState.DISCONNECTING
                }
                MyVpnNotification.VPN_CONNECTED -> {
                    myVpnState = VpnState.CONNECTED
                }
            }
            //send state changed
            context?.sendBroadcast(Intent(MyVpnNotification.VPN_STATE_CHANGED))
        }
    }


    /**
     * Both branches register the same five actions, so a new state action must be added to each
     * branch and to the when above. RECEIVER_NOT_EXPORTED exists only from API 33; with it, the
     * receiver ignores broadcasts from other apps.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            myContext.registerReceiver(
                broadcastReceiver,
                IntentFilter(MyVpnNotification.VPN_PONG),
                Context.RECEIVER_NOT_EXPORTED
            )
            myContext.registerReceiver(
                broadcastReceiver,
                IntentFilter(MyVpnNotification.VPN_CONNECTED),
                Context.RECEIVER_NOT_EXPORTED
            )
            myContext.registerReceiver(
                broadcastReceiver,
                IntentFilter(MyVpnNotification.VPN_DISCONNECTED),
                Context.RECEIVER_NOT_EXPORTED
            )
            myContext.registerReceiver(
                broadcastReceiver,
                IntentFilter(MyVpnNotification.VPN_CONNECTING),
                Context.RECEIVER_NOT_EXPORTED
            )
            myContext.registerReceiver(
                broadcastReceiver,
                IntentFilter(MyVpnNotification.VPN_DISCONNECTING),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            myContext.registerReceiver(
                broadcastReceiver,
                IntentFilter(MyVpnNotification.VPN_PONG)
            )
            myContext.registerReceiver(
                broadcastReceiver,
                IntentFilter(MyVpnNotification.VPN_CONNECTED)
            )
            myContext.registerReceiver(
                broadcastReceiver,
                IntentFilter(MyVpnNotification.VPN_DISCONNECTED)
            )
            myContext.registerReceiver(
                broadcastReceiver,
                IntentFilter(MyVpnNotification.VPN_CONNECTING)
            )
            myContext.registerReceiver(
                broadcastReceiver,
                IntentFilter(MyVpnNotification.VPN_DISCONNECTING)
            )
        }
    }

    /**
     * A null or blank config, such as "  ", skips the service start and only logs an error. The
     * return keeps a successful start from also logging, and serverTitle is passed even when it is
     * null.
     */
    fun startVpnService(leafConfig: String?, serverTitle: String? = null) {
        leafConfig?.let {
            if (it.isNotBlank()) {
                val serviceIntent = Intent(myContext, BlattVpnService::class.java).apply {
                    putExtra(BlattVpnService.LEAF_CONFIG, it)
                    putExtra(BlattVpnService.SERVER_TITLE, serverTitle)
                }
                myContext.startService(serviceIntent)
                return
            }
        }
        MyLogger.e(
            tag = TAG,
            string = "leaf config is null or blank"
        )
    }

    /**
     * Leaves myVpnState unchanged; the state changes only once a state broadcast comes back.
     */
    fun stopVpnService() {
        myContext.sendBroadcast(Intent(MyVpnNotification.STOP_VPN))
    }

    /**
     * Falls back to a fixed zero string when no service instance exists, and the traffic string
     * below does the same.
     */
    fun getElapsedTimeString(): String {
        return BlattVpnService.getInstance()?.getElapsedTimeString() ?: "00:00:00"
    }

    fun getTrafficDataString(): String {
        return BlattVpnService.getInstance()?.getTrafficDataString() ?: "00 KB"
    }

    fun isVpnConnected(): Boolean {
        return myVpnState == VpnState.CONNECTED
    }

    fun isVpnDisconnected(): Boolean {
        return myVpnState == VpnState.DISCONNECTED
    }

    /**
     * True in CONNECTING, CONNECTED and DISCONNECTING.
     */
    fun isVpnWorking(): Boolean {
        return myVpnState != VpnState.DISCONNECTED
    }

    fun isVpnConnecting(): Boolean {
        return myVpnState == VpnState.CONNECTING
    }

    /**
     * Asks the service directly rather than reading myVpnState, so the two can disagree, for
     * example right after this manager is created while the service is already running.
     */
    fun isVpnServiceAlive(): Boolean {
        return BlattVpnService.isServiceAlive()
    }


    companion object {
        private const val TAG = "MyVpnManager"
    }

}
