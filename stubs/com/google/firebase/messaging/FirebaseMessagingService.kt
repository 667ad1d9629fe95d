// Stand-in for Firebase messaging's service, which needs Google Play services and Google's servers:
// a Service whose push messages and new tokens arrive through the two methods below.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

    open fun onNewToken(token: String?) {}
}
