package com.pelreto.wlmydaily.ui.screens.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TokenRefreshReceiver(private val tokenUpdateListener: TokenUpdateListener) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            if (intent.getStringExtra("type") == "push_notification") {
                val token = intent.getStringExtra("device_token")
                tokenUpdateListener.tokenRefreshed(token)
            }
        }
    }
}
