/*
 * Holds the reminder list that ReminderScheduler saves as JSON.
 */
package com.pelreto.wlmydaily.notifications

data class RemindersModel(
    val reminders: Array<ReminderModel>
)
