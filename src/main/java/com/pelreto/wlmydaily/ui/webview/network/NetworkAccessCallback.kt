package com.pelreto.wlmydaily.ui.webview.network

import android.net.ConnectivityManager
import android.net.Network

const val CONNECTION_REACHABLE = "reachable"
const val CONNECTION_UNREACHABLE = "unreachable"

/**
 * It is responsable of listening all the events for connectivity access.
 * @param networkAccessInterface listener to receive those events and send the info to the WebView.
 * @see ConnectivityManager.NetworkCallback
 */
class NetworkAccessCallback(private val networkAccessInterface: NetworkAccessInterface) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        networkAccessInterface.networkConnectionChanged(CONNECTION_REACHABLE)
    }

    override fun onLost(network: Network) {
        networkAccessInterface.networkConnectionChanged(CONNECTION_UNREACHABLE)
    }
}
