/*
 * Holds the broadcast actions shared by the manager and the VPN service; each one is the prefix
 * plus a suffix, so VPN_PONG is "ryo-vpn-pong".
 */
package com.norroro.android.vpn

class MyVpnNotification {

    companion object{

        private const val ACTION_PREFIX = "ryo-vpn"

        const val STOP_VPN = "$ACTION_PREFIX-stop"
        const val VPN_PING = "$ACTION_PREFIX-ping"
        const val VPN_PONG = "$ACTION_PREFIX-pong"
        const val VPN_CONNECTED = "$ACTION_PREFIX-connected"
        const val VPN_DISCONNECTED = "$ACTION_PREFIX-disconnected"
        const val VPN_DISCONNECTING = "$ACTION_PREFIX-disconnecting"
        const val VPN_CONNECTING = "$ACTION_PREFIX-connecting"

        /**
         * The manager sends this after each state broadcast it handles.
         */
        const val VPN_STATE_CHANGED = "$ACTION_PREFIX-state-changed"
    }

}
