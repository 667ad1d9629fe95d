package com.pelreto.wlmydaily.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.Timer
import kotlin.concurrent.schedule

private const val ONE_SECOND_MILLIS = 1000L

class ReminderReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        if (intent.action != null && context != null) {
            if (intent.action.equals(Intent.ACTION_BOOT_COMPLETED, true)) {
                ReminderScheduler.scheduleRemindersWithoutCallback(context)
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


            val timer = Timer(false)
            timer.schedule(
                ONE_SECOND_MILLIS,
            ){
                val reminderId = intent.getIntExtra("id", 0).toString()
                val time = intent.getStringExtra("time")!!
                val title = intent.getStringExtra("title")!!
                val subtitle = intent.getStringExtra("subtitle")!!
                val message = intent.getStringExtra("message")!!


                val reminderModel = ReminderModel(time, title, subtitle, message)
                ReminderScheduler.resetReminder(context, reminderId, reminderModel)
                timer.cancel()
            }

        }
    }
}
