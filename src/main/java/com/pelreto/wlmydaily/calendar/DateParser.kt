/*
 * Turns reminder strings into times. A full date string becomes epoch milliseconds, and a clock
 * time becomes the next Calendar moment after a given current time.
 */
package com.pelreto.wlmydaily.calendar

import java.text.SimpleDateFormat
import java.util.Calendar

private const val ONE_DAY = 1

private const val HOUR_OF_DAY_POSITION = 0

private const val MINUTE_POSITION = 1

private const val SECOND_POSITION = 2

private const val TIME_ARRAY_SIZE = 3

object DateParser {
    /**
     * Uses the default locale and time zone, and text that doesn't match the pattern makes parse
     * throw ParseException.
     */
    fun parseReminderDate(date: String) = SimpleDateFormat("MM/dd/yyyy HH:mm").parse(date).time

    fun setReminderDate(currentTime: Calendar, reminderTime: String): Calendar? {
        val time = reminderTime.split(":")

        // Anything other than exactly three colon-separated parts gives null, and a non-numeric
        // part makes toInt throw.
        return if (time.isNotEmpty() && time.size == TIME_ARRAY_SIZE) {
            // Starts from today's date, and the milliseconds keep their current value.
            val reminderCalendar = Calendar.getInstance()
            reminderCalendar.set(Calendar.HOUR_OF_DAY, time[HOUR_OF_DAY_POSITION].toInt())
            reminderCalendar.set(Calendar.MINUTE, time[MINUTE_POSITION].toInt())
            reminderCalendar.set(Calendar.SECOND, time[SECOND_POSITION].toInt())

            // Example: at 18:00, "07:30:00" lands at today 07:30, which is not later, so it moves
            // one day ahead.
            if (shouldSetForTomorrow(reminderCalendar, currentTime)) reminderCalendar.add(Calendar.DAY_OF_WEEK, ONE_DAY)

            reminderCalendar
        } else null
    }

    /**
     * An equal time counts as passed, so the result falls after currentTime.
     */
    private fun shouldSetForTomorrow(reminderCalendar: Calendar, currentTimeCalendar: Calendar) =
            reminderCalendar.timeInMillis <= currentTimeCalendar.timeInMillis

}
