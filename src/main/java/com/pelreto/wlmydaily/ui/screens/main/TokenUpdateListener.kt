/*
 * Callback through which TokenRefreshReceiver hands a new device token onward.
 */
package com.pelreto.wlmydaily.ui.screens.main

interface TokenUpdateListener {
    fun tokenRefreshed(token: String)
}
