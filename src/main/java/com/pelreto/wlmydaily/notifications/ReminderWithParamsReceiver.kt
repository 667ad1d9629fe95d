/*
 * Handles alarm broadcasts for reminders with params. On boot it has ReminderScheduler rebuild the
 * stored list with params; otherwise it shows a reminder notification from the intent's extras.
 * Unlike ReminderReceiver, it does not reschedule the reminder after it fires.
 */
package com.pelreto.wlmydaily.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelreto.wlmydaily.util.MESSAGE_KEY
import com.pelreto.wlmydaily.util.PARAMS_KEY
import com.pelreto.wlmydaily.util.SUBTITLE_KEY
import com.pelreto.wlmydaily.util.TITLE_KEY

class ReminderWithParamsReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        // Alarm intents from scheduleReminderWithParams set no action, so only a boot broadcast
        // takes this branch.
        if (intent.action != null && context != null) {
            if (intent.action.equals(Intent.ACTION_BOOT_COMPLETED, true)) {
                ReminderScheduler.scheduleRemindersWithoutCallbackWithParams(context)
                return
            }
        }

        if (context != null) {
            val title = intent.getStringExtra(TITLE_KEY)!!
            val subtitle = intent.getStringExtra(SUBTITLE_KEY)
            val message = intent.getStringExtra(MESSAGE_KEY)!!
            val params = intent.getStringExtra(PARAMS_KEY)
            val model = NotificationModel(title, subtitle, message, params)
            NotificationHelper.showNotification(context, model, NotificationType.NOTIFICATION_TYPE_REMINDER)
        }
    }
}
