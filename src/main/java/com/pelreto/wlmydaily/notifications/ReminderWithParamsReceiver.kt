package com.pelreto.wlmydaily.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderWithParamsReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        if (intent.action != null && context != null) {
            if (intent.action.equals(Intent.ACTION_BOOT_COMPLETED, true)) {
                ReminderScheduler.scheduleRemindersWithoutCallbackWithParams(context)
                return
            }
        }

        if (context != null) {
            val title = intent.getStringExtra("title")!!
            val subtitle = intent.getStringExtra("subtitle")
            val message = intent.getStringExtra("message")!!
            val params = intent.getStringExtra("params")
            val model = NotificationModel(title, subtitle, message, params)
            NotificationHelper.showNotification(context, model, NotificationType.NOTIFICATION_TYPE_REMINDER)
        }
    }
}
