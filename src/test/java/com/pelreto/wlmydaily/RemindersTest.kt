/*
 * Covers local reminders end to end. The bridge hands JSON to the scheduler, and alarms are read
 * back from the shadow AlarmManager. Firing an alarm posts a notification and schedules the next
 * one. The ids kept by getReminderIdsList let the boot receivers rebuild alarms.
 * DateParser.setReminderDate is also checked on its own for how a time of day maps to its next
 * occurrence.
 */
package com.pelreto.wlmydaily

import android.app.AlarmManager
import android.content.Intent
import com.pelreto.wlmydaily.calendar.DateParser
import com.pelreto.wlmydaily.notifications.ReminderModel
import com.pelreto.wlmydaily.notifications.ReminderReceiver
import com.pelreto.wlmydaily.notifications.ReminderScheduler
import com.pelreto.wlmydaily.notifications.ReminderWithParamsReceiver
import com.pelreto.wlmydaily.notifications.RemindersModel
import com.pelreto.wlmydaily.util.getReminderIdsList
import com.pelreto.wlmydaily.util.put
import java.text.SimpleDateFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RemindersTest {

    private val reading = ReminderModel("08:00:00", "Read", "Day 1", "Genesis")

    /**
     * Reads the "id" extra from each scheduled alarm's intent as a string, using -1 where it is
     * missing, so it can be compared with the stored id list.
     */
    private fun scheduledIds() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getIntExtra("id", -1).toString() }

    /**
     * Cancels every scheduled alarm, since a device reboot drops alarms, before the boot broadcast
     * is replayed.
     */
    private fun reboot() {
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        alarms.scheduledAlarms.forEach { alarmManager.cancel(it.operation) }
    }

    @Test
    fun dailyRemindersAreScheduledShownAndScheduledAgain() {
        val bridge = startMain().get().bridge
        prefs.put("push_notifications_allowed", true)
        bridge.updateLocalActiveReminders("""{"reminders": [{"time": "08:00:00", "title": "Read", "subtitle": "Day 1", "message": "Genesis"}]}""")
        val alarm = alarms.scheduledAlarms.single()
        // Compared in whole seconds so that millisecond differences between the two computed
        // calendars don't matter.
        assertEquals(DateParser.setReminderDate(Calendar.getInstance(), "08:00:00")!!.timeInMillis / 1000, alarm.triggerAtMs / 1000)
        alarms.fireAlarm(alarm)
        idle()
        assertEquals("Day 1 Genesis", shadowOf(notifications.allNotifications.single()).contentText)
        // The next alarm is scheduled asynchronously, so the test polls until one appears.
        waitFor { scheduledIds().isNotEmpty() }
        assertEquals(app.getReminderIdsList(), scheduledIds())
        reboot()
        // After the reboot, the boot broadcast rebuilds alarms for exactly the stored ids.
        ReminderReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(app.getReminderIdsList(), scheduledIds())
        // An unreadable time makes setup fail with a toast.
        bridge.updateLocalActiveReminders("""{"reminders": [{"time": "8 o'clock", "title": "Read", "subtitle": "", "message": "Genesis"}]}""")
        assertEquals(app.getString(R.string.failed_during_reminder_setup_text), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun datedRemindersAreScheduledShownWithTheirParamsAndScheduledAgain() {
        // With nothing stored, the boot broadcast schedules no dated reminder.
        ReminderWithParamsReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        val bridge = startMain().get().bridge
        prefs.put("push_notifications_allowed", true)
        bridge.updateLocalActiveRemindersWithParams("""{"reminders": [{"date": "01/02/2030 08:30", "title": "Read",
            "subtitle": "", "message": "Psalm 1", "params": "day=2"}]}""")
        val alarm = alarms.scheduledAlarms.single()
        // Dated reminders fire at the exact instant of their MM/dd/yyyy HH:mm date in the default
        // time zone.
        assertEquals(SimpleDateFormat("MM/dd/yyyy HH:mm").parse("01/02/2030 08:30").time, alarm.triggerAtMs)
        alarms.fireAlarm(alarm)
        idle()
        val notification = notifications.allNotifications.single()
        assertEquals("Psalm 1", shadowOf(notification).contentText)
        assertEquals("day=2", shadowOf(notification.contentIntent).savedIntent.getStringExtra("params"))
        reboot()
        ReminderWithParamsReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(alarm.triggerAtMs, alarms.scheduledAlarms.single().triggerAtMs)
        // A date in another pattern fails setup with the same toast.
        bridge.updateLocalActiveRemindersWithParams("""{"reminders": [{"date": "2030-01-02 08:30", "title": "Read", "message": "Psalm 1"}]}""")
        assertEquals(app.getString(R.string.failed_during_reminder_setup_text), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reminderTimesAreReadAsHoursMinutesSecondsAndMoveToTheNextDayWhenPast() {
        val now = Calendar.getInstance()
        // With now as input, 00:00:00 gives the coming midnight: after now and at most 24 hours
        // ahead.
        val midnight = DateParser.setReminderDate(now, "00:00:00")!!
        assertTrue(midnight.after(now) && midnight.timeInMillis - now.timeInMillis <= 24 * 3600 * 1000)
        assertEquals(listOf(0, 0, 0), listOf(midnight.get(Calendar.HOUR_OF_DAY), midnight.get(Calendar.MINUTE), midnight.get(Calendar.SECOND)))
        val lateTonight = DateParser.setReminderDate(now, "23:59:59")!!
        // A time still ahead today stays on today's date.
        assertEquals(now.get(Calendar.DAY_OF_YEAR), lateTonight.get(Calendar.DAY_OF_YEAR))
        // Exactly three colon-separated fields are required; two or four give null.
        assertNull(DateParser.setReminderDate(now, "08:00"))
        assertNull(DateParser.setReminderDate(now, "08:00:00:00"))
    }

    @Test
    fun reminderIdsAreStoredCancelledAndReset() {
        // Scheduling two reminders stores two ids, the same set as the scheduled alarms.
        ReminderScheduler.scheduleReminders(app, RemindersModel(arrayOf(reading, reading.copy(time = "20:00:00"))), null)
        val first = app.getReminderIdsList()
        assertEquals(2, first.size)
        assertEquals(first.toSet(), scheduledIds().toSet())
        // Scheduling again replaces the stored ids, and the alarms match them.
        ReminderScheduler.scheduleReminders(app, RemindersModel(arrayOf(reading)), null)
        assertEquals(app.getReminderIdsList(), scheduledIds())
        ReminderScheduler.resetReminder(app, app.getReminderIdsList().single(), reading)
        // After resetting the one reminder, the stored ids match only the most recently scheduled
        // alarm.
        assertEquals(app.getReminderIdsList(), scheduledIds().takeLast(1))
    }
}
