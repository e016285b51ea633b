package com.norroro.android.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Reads the active network's capabilities; no address is probed.
 */
object NetworkUtils {

    /**
     * The active network offers internet.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        return hasCapability(context, NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The system has validated that the active network really reaches the internet.
     */
    fun isGlobalInternetAvailable(context: Context): Boolean {
        return hasCapability(context, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun hasCapability(context: Context, capability: Int): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as having no capability.
        val network = connectivityManager.activeNetwork ?: return false
        // Capabilities are null when the network has gone away; that also counts as false.
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(capability)
    }
}
