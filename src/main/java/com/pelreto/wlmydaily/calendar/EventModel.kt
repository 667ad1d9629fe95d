/*
 * Maps an event from JSON with Gson, and @SerializedName links the snake_case keys to the
 * camelCase properties.
 */
package com.pelreto.wlmydaily.calendar

import com.google.gson.annotations.SerializedName

/**
 * Only locationAddress and contactEmail are nullable. Start, end and duration stay unparsed
 * strings, and recurrence nests a RecurrenceModel.
 */
data class EventModel(

        val name: String,
        val description: String,
        @SerializedName("location_name")
        val locationName: String,
        @SerializedName("location_address")
        val locationAddress: String?,
        val url: String,
        @SerializedName("contact_name")
        val contactName: String,
        @SerializedName("contact_email")
        val contactEmail: String?,
        @SerializedName("contact_phone")
        val contactPhone: String,
        val start: String,
        val end: String,
        val duration: String,
        val recurrence: RecurrenceModel)
