package com.pelreto.wlmydaily.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * True when the device has a connected network
 */
fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.isConnected == true
}
