/*
 * Builds and posts system notifications for reminders and server pushes. showNotification picks a
 * channel and a MainActivity launch intent for each NotificationType, then hands them to
 * buildAndShowNotification. That method registers the channel on Android O and later, fills a
 * NotificationCompat builder from the model, and posts the result under a random id. The small
 * icon depends on the global CURRENT_ENV_URL. Nothing is posted unless the shared preference flag
 * for push notifications is true, and this applies to reminders as well.
 */
package com.pelreto.wlmydaily.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.pelreto.wlmydaily.R
import com.pelreto.wlmydaily.configuration.CURRENT_ENV_URL
import com.pelreto.wlmydaily.ui.screens.main.MainActivity
import com.pelreto.wlmydaily.util.INTENT_TYPE
import com.pelreto.wlmydaily.util.MESSAGE_ID_KEY
import com.pelreto.wlmydaily.util.PARAMS_KEY
import com.pelreto.wlmydaily.util.PUSH_KEY
import com.pelreto.wlmydaily.util.PUSH_NOTIFICATIONS_ALLOWED
import com.pelreto.wlmydaily.util.PUSH_VALUE
import com.pelreto.wlmydaily.util.REMINDERS
import com.pelreto.wlmydaily.util.getSharedPreferences
import java.util.Random
import org.jetbrains.anko.intentFor

private const val REMINDER_REQUEST_CODE = 100
private const val NOTIFICATION_REQUEST_CODE = 200
/**
 * This is the channel id for reminders; the push channel uses the literal id "push", passed at its
 * call site.
 */
private const val CHANNEL_ID_REMINDERS = "daily_reminders"
private const val CHANNEL_NAME_REMINDERS = "Reminders"
private const val CHANNEL_NAME_NOTIFICATIONS = "Notifications"

object NotificationHelper {
    /**
     * dataPayload is read only for push notifications; a missing "type" or "message_id" key
     * becomes an empty-string extra rather than an absent one.
     */
    fun showNotification(
        context: Context,
        model: NotificationModel,
        type: NotificationType,
        dataPayload: Map<String, String> = emptyMap()
    ) {
        val channel: NotificationChannel?
        val intent: Intent
        val requestCode: Int

        when (type) {
            // Reminders pass the model's params to MainActivity under PARAMS_KEY; a null params is
            // stored as a null extra.
            NotificationType.NOTIFICATION_TYPE_REMINDER -> {
                channel = createNotificationChannel(CHANNEL_ID_REMINDERS, CHANNEL_NAME_REMINDERS)
                requestCode = REMINDER_REQUEST_CODE
                intent = createBaseIntent(context, REMINDERS)
                    .putExtra(PARAMS_KEY, model.params)
            }

            NotificationType.NOTIFICATION_TYPE_PUSH -> {
                channel =
                    createNotificationChannel("push", CHANNEL_NAME_NOTIFICATIONS)
                requestCode = NOTIFICATION_REQUEST_CODE
                intent = createBaseIntent(context, PUSH_VALUE)
                    .putExtra(INTENT_TYPE, dataPayload["type"] ?: "")
                    .putExtra(MESSAGE_ID_KEY, dataPayload["message_id"] ?: "")
            }
        }

        buildAndShowNotification(
            context = context,
            notificationModel = model,
            notificationChannel = channel,
            intent = intent,
            requestCode = requestCode
        )
    }

    /**
     * Returns null below Android O, where NotificationChannel does not exist, so the builder later
     * falls back to its channel-less form.
     */
    private fun createNotificationChannel(
        channelId: String,
        channelName: String
    ): NotificationChannel? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                enableLights(true)
                lightColor = Color.YELLOW
                enableVibration(true)
                // The pattern alternates off and on durations in milliseconds: wait 250, then
                // vibrate 250.
                vibrationPattern = longArrayOf(250, 250)
            }
        } else {
            null
        }

    /**
     * Every launch intent targets MainActivity and carries the push type under PUSH_KEY, which is
     * either REMINDERS or PUSH_VALUE.
     */
    private fun createBaseIntent(context: Context, pushType: String): Intent =
        context.intentFor<MainActivity>(PUSH_KEY to pushType)

    private fun buildAndShowNotification(
        context: Context,
        notificationModel: NotificationModel,
        notificationChannel: NotificationChannel?,
        intent: Intent,
        requestCode: Int
    ) {
        // A value in 0..999 serves as both the PendingIntent request code and the notification id,
        // so a later call that draws the same number replaces the earlier notification.
        val nextInt = Random().nextInt(1000)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // FLAG_ONE_SHOT lets the content intent be sent only once.
        val pendingIntent =
            PendingIntent.getActivity(context, nextInt, intent, PendingIntent.FLAG_ONE_SHOT)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel has to be registered with NotificationManager before any notification names
        // its id; registering an existing id again does not reset the user's settings for it.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel != null) {
            notificationManager.createNotificationChannel(notificationChannel)
            NotificationCompat.Builder(context, notificationChannel.id)
                .setChannelId(notificationChannel.id)
        } else {
            NotificationCompat.Builder(context)
        }

        with(builder) {
            setContentTitle(notificationModel.title)
            // For example, subtitle "Today" and message "Walk" give "Today Walk"; a null or empty
            // subtitle shows only the message.
            setContentText(
                if (notificationModel.subtitle.isNullOrEmpty())
                    notificationModel.message
                else "${notificationModel.subtitle} ${notificationModel.message}"
            )

            setAutoCancel(true)
            setSound(soundUri)
            setContentIntent(pendingIntent)

            // The icon follows the current base URL: a URL containing app.vendor.example gets
            // ic_notification, and any other URL gets ic_wl_notification.
            if (CURRENT_ENV_URL.contains("app.vendor.example")) {
                setSmallIcon(R.drawable.ic_notification)
            } else {
                setSmallIcon(R.drawable.ic_wl_notification)
            }

            // The expanded InboxStyle puts the subtitle and the message on separate lines, and it
            // is used only when a subtitle exists.
            if (!notificationModel.subtitle.isNullOrEmpty()) {
                setStyle(
                    NotificationCompat.InboxStyle()
                        .addLine(notificationModel.subtitle)
                        .addLine(notificationModel.message)
                )
            }
        }

        // The notification is built on every call but posted only when PUSH_NOTIFICATIONS_ALLOWED
        // is true; a missing preference counts as false.
        val pushNotificationsAllowed =
            context.getSharedPreferences().getBoolean(PUSH_NOTIFICATIONS_ALLOWED, false)
        if (pushNotificationsAllowed) {
            notificationManager.notify(nextInt, builder.build())
        }
    }
}
