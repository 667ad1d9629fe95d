package com.pelreto.wlmydaily.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.Gson
import com.pelreto.wlmydaily.calendar.DateParser
import com.pelreto.wlmydaily.util.ID_KEY
import com.pelreto.wlmydaily.util.MESSAGE_KEY
import com.pelreto.wlmydaily.util.PARAMS_KEY
import com.pelreto.wlmydaily.util.REMINDERS
import com.pelreto.wlmydaily.util.REMINDERS_WITH_PARAMS
import com.pelreto.wlmydaily.util.REMINDER_IDS
import com.pelreto.wlmydaily.util.REMINDER_IDS_WITH_PARAMS
import com.pelreto.wlmydaily.util.SUBTITLE_KEY
import com.pelreto.wlmydaily.util.TIME_KEY
import com.pelreto.wlmydaily.util.TITLE_KEY
import com.pelreto.wlmydaily.util.getReminderIdsList
import com.pelreto.wlmydaily.util.getReminderWithParamsIdsList
import com.pelreto.wlmydaily.util.getSharedPreferences
import com.pelreto.wlmydaily.util.put
import java.text.ParseException
import java.util.Calendar
import java.util.Random
import timber.log.Timber

object ReminderScheduler {

    /**
     * Creates and then schedules a list of reminders, each with a unique identifier, with a
     * PendingIntent to be called by BroadcastReceiver ReminderReceiver
     * @param context The context that needs to be passed
     * @param remindersModel Contains an array of ReminderModel objects having the details of the specific reminder which
     *                      would be sent
     * @param errorHandler This callback must be used to handle errors that may occur
     *                      It is executed only when any of the reminder date-times could not be parsed
     * **/
    fun scheduleReminders(
        context: Context,
        remindersModel: RemindersModel?,
        errorHandler: (() -> Unit)?
    ) {
        if (remindersModel != null)
        {
            cancelAllReminders(context)
            cancelAllRemindersWithParams(context)
            val reminderIds = mutableListOf<Int>()

            remindersModel.reminders.forEach {
                run {
                    val uniqueId = generateSequence { Random().nextInt(1000) }.first { it !in reminderIds }
                    reminderIds.add(uniqueId)
                    scheduleReminder(context, uniqueId, it, errorHandler)
                }
            }

            context.getSharedPreferences().put(REMINDER_IDS, reminderIds.joinToString())
            val jsonData = Gson().toJson(remindersModel)
            context.getSharedPreferences().put(REMINDERS, jsonData)
        }
    }


    fun scheduleRemindersWithParams(
        context: Context,
        remindersModel: RemindersModelWithParams?,
        errorHandler: (() -> Unit)?
    ) {
        if (remindersModel != null)
        {
            cancelAllReminders(context)
            cancelAllRemindersWithParams(context)
            val reminderIds = mutableListOf<Int>()

            remindersModel.reminders.forEach {
                run {
                    val uniqueId = generateSequence { Random().nextInt(1000) }.first { it !in reminderIds }
                    reminderIds.add(uniqueId)
                    scheduleReminderWithParams(context, uniqueId, it, errorHandler)
                }
            }

            context.getSharedPreferences().put(REMINDER_IDS_WITH_PARAMS, reminderIds.joinToString())
            val jsonData = Gson().toJson(remindersModel)
            context.getSharedPreferences().put(REMINDERS_WITH_PARAMS, jsonData)
        }
    }

    /**
     * Reads the remindersModel stored in the shared preferences and schedules its reminders again,
     * e.g. when the device is rebooted. A null error handler is used when calling this method since
     * anything executed inside the error handler wouldn't execute at the exact moment of rebooting
     * @param context The desired context of the reminder
     * */
    fun scheduleRemindersWithoutCallback(context: Context) {
        val reminderModelObj = try {
            val json = context.getSharedPreferences().getString(REMINDERS, "")
            Gson().fromJson(json, RemindersModel::class.java)
        } catch (e: Exception) {
            null
        }

        scheduleReminders(context, reminderModelObj, null)
    }

    fun scheduleRemindersWithoutCallbackWithParams(context: Context) {
        val reminderModelObj = try {
            val json = context.getSharedPreferences().getString(REMINDERS_WITH_PARAMS, "")
            Gson().fromJson(json, RemindersModelWithParams::class.java)
        } catch (e: Exception) {
            null
        }

        scheduleRemindersWithParams(context, reminderModelObj, null)
    }

    /**
     * scheduleReminder with a null error handler
     * @param context The desired context of the reminder
     * @param reminder The reminderModel object containing message to be sent and time
     * */
    private fun scheduleReminderWithoutCallback(context: Context, uniqueId: Int, reminder: ReminderModel) =
        scheduleReminder(context, uniqueId, reminder, null)

    /**
     * Removes the reminderId from reminderIds and adds a new uniqueId associated with
     * reminderModelObj. [scheduleReminderWithoutCallback] is then called with this uniqueId and
     * reminderModelObj
     * @param context The desired context of the reminder
     * @param reminderId The ID of the old reminder
     * @param reminderModel An object of ReminderModel containing message to be sent and time
     * */
    fun resetReminder(context: Context, reminderId: String, reminderModel: ReminderModel) {

        val reminderIds = context.getReminderIdsList().toMutableList()
        reminderIds.remove(reminderId)
        val uniqueId = generateSequence { Random().nextInt(1000) }.first { it.toString() !in reminderIds }
        reminderIds.add(uniqueId.toString())
        context.getSharedPreferences().put(REMINDER_IDS, reminderIds.joinToString())

        scheduleReminderWithoutCallback(context, uniqueId, reminderModel)
    }

    /**
     * Disables the ReminderReceiver component
     * Cancels all reminders that have IDs listed in reminderIds
     * Clears the stored reminder IDs and reminders
     * @param context The desired context of the reminder
     * */
    private fun cancelAllReminders(context: Context) {
        val reminderIds = context.getSharedPreferences().getString(REMINDER_IDS, "")
        if (reminderIds?.isNotEmpty() == true) {
            val receiver = ComponentName(context, ReminderReceiver::class.java)
            val pm = context.packageManager
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            val intent = Intent(context, ReminderReceiver::class.java)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            context.getReminderIdsList().forEach {
                cancelReminder(context, it.toInt(), intent, alarmManager)
            }

            context.getSharedPreferences().put(REMINDER_IDS, "")
            context.getSharedPreferences().put(REMINDERS, "")
        }
    }

    private fun cancelAllRemindersWithParams(context: Context) {
        val reminderIds = context.getSharedPreferences().getString(REMINDER_IDS_WITH_PARAMS, "")
        if (reminderIds?.isNotEmpty() == true) {
            val receiver = ComponentName(context, ReminderWithParamsReceiver::class.java)
            val pm = context.packageManager
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            val intent = Intent(context, ReminderWithParamsReceiver::class.java)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            context.getReminderWithParamsIdsList().forEach {
                cancelReminder(context, it.toInt(), intent, alarmManager)
            }

            context.getSharedPreferences().put(REMINDER_IDS_WITH_PARAMS, "")
            context.getSharedPreferences().put(REMINDERS_WITH_PARAMS, "")
        }
    }

    /**
     * Creates a pendingIntent with a specific intent and id
     * Cancels and calls pendingIntent.cancel() for this pendingIntent
     * @param context The desired context of the reminder
     * @param reminderId The id of the pendingIntent to be cancelled
     * @param intent The intent associated with the pending intent to be cancelled
     * @param alarmManager The alarm manager to be used to cancel the pending intent
     * */
    private fun cancelReminder(context: Context, reminderId: Int, intent: Intent, alarmManager: AlarmManager) {
        val pendingIntent = PendingIntent.getBroadcast(
                context,
                reminderId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    private fun scheduleReminder(
        context: Context,
        uniqueId: Int,
        reminder: ReminderModel,
        errorHandler: (() -> Unit)?
    ) {
        val calendar = Calendar.getInstance()
        val reminderDate = DateParser.setReminderDate(calendar, reminder.time)
        if (reminderDate != null) {
            val receiver = ComponentName(context, ReminderReceiver::class.java)
            val pm = context.packageManager
            pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            val intent = Intent(context, ReminderReceiver::class.java)
                .putExtra(TIME_KEY, reminder.time)
                .putExtra(TITLE_KEY, reminder.title)
                .putExtra(SUBTITLE_KEY, reminder.subtitle)
                .putExtra(MESSAGE_KEY, reminder.message)
                .putExtra(ID_KEY, uniqueId)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                uniqueId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    reminderDate.timeInMillis,
                    pendingIntent
                )

                Timber.i("Here reminder ${reminder.message}")
            } else {
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    reminderDate.timeInMillis,
                    pendingIntent
                )
            }

        } else {
            // if the reminder time format is invalid, call an error handler if available
            errorHandler?.invoke()
        }
    }


    private fun scheduleReminderWithParams(
        context: Context,
        uniqueId: Int,
        reminder: ReminderModelWithParam,
        errorHandler: (() -> Unit)?
    ) {
        val reminderDate = try {
            DateParser.parseReminderDate(reminder.date)
        } catch (e: ParseException) {
            // if the reminder date format is invalid, call an error handler if available
            errorHandler?.invoke()
            return
        }
        val receiver = ComponentName(context, ReminderWithParamsReceiver::class.java)
        val pm = context.packageManager
        pm.setComponentEnabledSetting(
            receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        val intent = Intent(context, ReminderWithParamsReceiver::class.java)
            .putExtra(TIME_KEY, reminder.date)
            .putExtra(TITLE_KEY, reminder.title)
            .putExtra(SUBTITLE_KEY, reminder.subtitle)
            .putExtra(MESSAGE_KEY, reminder.message)
            .putExtra(ID_KEY, uniqueId)
            .putExtra(PARAMS_KEY, reminder.params)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            uniqueId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                reminderDate,
                pendingIntent
            )

            Timber.i("Here reminder ${reminder.message}")
        } else {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                reminderDate,
                pendingIntent
            )
        }
    }
}
