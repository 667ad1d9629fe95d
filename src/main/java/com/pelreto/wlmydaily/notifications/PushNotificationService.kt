package com.pelreto.wlmydaily.notifications

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushNotificationService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        remoteMessage?.let {
            val notificationModel = remoteMessage.notification?.run {
                NotificationModel(
                    title = title ?: "",
                    subtitle = "",
                    message = body ?: "",
                    params = ""
                )
            }
            notificationModel?.let {
                NotificationHelper.showNotification(
                    applicationContext, it,
                    NotificationType.NOTIFICATION_TYPE_PUSH, remoteMessage.data
                )
            }
        }
    }

    override fun onNewToken(token: String?) {
        Intent("push_notification")
            .putExtra("type", "push_notification")
            .putExtra("device_token", token).also {
                LocalBroadcastManager.getInstance(this).sendBroadcast(it)
            }
    }
}
