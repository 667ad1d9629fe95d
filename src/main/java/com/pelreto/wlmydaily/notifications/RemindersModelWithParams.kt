/*
 * Holds the reminders with params that ReminderScheduler saves as JSON.
 */
package com.pelreto.wlmydaily.notifications

data class RemindersModelWithParams(
    val reminders: Array<ReminderModelWithParam>
)
