/*
 * The four connection states the manager sets from service broadcasts.
 */
package com.norroro.android.vpn

enum class VpnState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
