/*
 * Forwards the device token carried by a broadcast to the listener. Null intents and intents whose
 * type extra is not PUSH_VALUE are ignored.
 */
package com.pelreto.wlmydaily.ui.screens.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelreto.wlmydaily.util.DEVICE_TOKEN
import com.pelreto.wlmydaily.util.INTENT_TYPE
import com.pelreto.wlmydaily.util.PUSH_VALUE

class TokenRefreshReceiver(private val tokenUpdateListener: TokenUpdateListener) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            if (intent.getStringExtra(INTENT_TYPE) == PUSH_VALUE) {
                // Read from the DEVICE_TOKEN extra and passed on unchanged.
                val token = intent.getStringExtra(DEVICE_TOKEN)
                tokenUpdateListener.tokenRefreshed(token)
            }
        }
    }
}
