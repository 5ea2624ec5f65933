/*
 * Logs, for each broadcast received, its action and whether the active network reports internet
 * capability that the system has validated.
 */
package com.callafen.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

class NetworkStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        val action = intent?.action ?: "<unknown>"
        // Keep a lightweight diagnostic signal for network debugging.
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(network)
            // False when there is no active network or its capabilities are null; both
            // capabilities must be present to count as connected.
            val isConnected =
                caps != null &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            Log.i("NetworkStateReceiver", "onReceive action=$action connected=$isConnected")
        } catch (e: Exception) {
            // Errors are logged with the action and swallowed, so onReceive never throws.
            Log.w("NetworkStateReceiver", "Error checking connectivity on broadcast: $action", e)
        }
    }
}
