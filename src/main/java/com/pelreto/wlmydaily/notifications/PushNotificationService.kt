/*
 * Handles Firebase Cloud Messaging callbacks. Incoming messages that have a notification part are
 * shown through NotificationHelper as push notifications, with the message data passed along as
 * the payload. Refreshed device tokens are sent out as a local in-process broadcast.
 */
package com.pelreto.wlmydaily.notifications

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelreto.wlmydaily.util.DEVICE_TOKEN
import com.pelreto.wlmydaily.util.INTENT_TYPE
import com.pelreto.wlmydaily.util.PUSH_VALUE

class PushNotificationService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // Data-only messages, which have no notification part, yield a null model and show
        // nothing; a missing title or body becomes an empty string.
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

    /**
     * Both the broadcast action and the INTENT_TYPE extra are PUSH_VALUE, and the token, which may
     * be null, goes under DEVICE_TOKEN.
     */
    override fun onNewToken(token: String?) {
        Intent(PUSH_VALUE)
            .putExtra(INTENT_TYPE, PUSH_VALUE)
            .putExtra(DEVICE_TOKEN, token).also {
                LocalBroadcastManager.getInstance(this).sendBroadcast(it)
            }
    }
}
