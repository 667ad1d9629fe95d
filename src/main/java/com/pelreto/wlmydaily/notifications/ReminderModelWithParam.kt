/*
 * Reminder data keyed by a date string that also carries a params string.
 */
package com.pelreto.wlmydaily.notifications

data class ReminderModelWithParam(
    val date: String,
    val title: String,
    val subtitle: String,
    val message: String,
    val params: String
)
