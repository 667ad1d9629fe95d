/*
 * Handles alarm broadcasts for plain reminders. On boot it has ReminderScheduler rebuild the
 * stored reminders. Otherwise it shows a notification built from the intent's extras, then one
 * second later reschedules the same reminder under a fresh id through resetReminder.
 */
package com.pelreto.wlmydaily.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelreto.wlmydaily.util.ID_KEY
import com.pelreto.wlmydaily.util.MESSAGE_KEY
import com.pelreto.wlmydaily.util.PARAMS_KEY
import com.pelreto.wlmydaily.util.SUBTITLE_KEY
import com.pelreto.wlmydaily.util.TIME_KEY
import com.pelreto.wlmydaily.util.TITLE_KEY
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Delay, in milliseconds, before the fired reminder is rescheduled.
 */
private const val ONE_SECOND_MILLIS = 1000L

class ReminderReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        // Alarm intents built by scheduleReminder carry no action, so only a boot broadcast takes
        // this branch.
        if (intent.action != null && context != null) {
            if (intent.action.equals(Intent.ACTION_BOOT_COMPLETED, true)) {
                ReminderScheduler.scheduleRemindersWithoutCallback(context)
                return
            }
        }

        if (context != null) {
            // Title and message are required; a missing extra throws here.
            val title = intent.getStringExtra(TITLE_KEY)!!
            val subtitle = intent.getStringExtra(SUBTITLE_KEY)
            val message = intent.getStringExtra(MESSAGE_KEY)!!
            val params = intent.getStringExtra(PARAMS_KEY)
            val model = NotificationModel(title, subtitle, message, params)
            NotificationHelper.showNotification(context, model, NotificationType.NOTIFICATION_TYPE_REMINDER)


            // The task cancels its own timer, so the timer thread ends after this single run.
            val timer = Timer(false)
            timer.schedule(
                ONE_SECOND_MILLIS,
            ){
                val reminderId = intent.getIntExtra(ID_KEY, 0).toString()
                val time = intent.getStringExtra(TIME_KEY)!!
                val title = intent.getStringExtra(TITLE_KEY)!!
                val subtitle = intent.getStringExtra(SUBTITLE_KEY)!!
                val message = intent.getStringExtra(MESSAGE_KEY)!!


                val reminderModel = ReminderModel(time, title, subtitle, message)
                ReminderScheduler.resetReminder(context, reminderId, reminderModel)
                timer.cancel()
            }

        }
    }
}
