/*
 * Holds one EventModel as a calendar event.
 */
package com.pelreto.wlmydaily.calendar

data class CalendarEventModel(val event: EventModel)
