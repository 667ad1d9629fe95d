/*
 * Holds an event's recurrence: an optional iCal rule plus exception dates as strings.
 */
package com.pelreto.wlmydaily.calendar

import com.google.gson.annotations.SerializedName

data class RecurrenceModel(
        @SerializedName("rule_ical")
        val rule: String?,
        @SerializedName("exception_dates")
        val exceptionDate: List<String>
)
