/*
 * Reminder data keyed by a time string, with title, subtitle and message text.
 */
package com.pelreto.wlmydaily.notifications

data class ReminderModel(
    val time: String,
    val title: String,
    val subtitle: String,
    val message: String
)
