/*
 * Builds intents and starts activities that hand the user off to other apps or system screens: a
 * calendar insert form, an in-app web view or an external viewer, the browser, Wi-Fi and
 * notification settings, a maps search and the share sheet. The object keeps no state. Each method
 * takes the caller's Context and ends in context.startActivity. Only openLocationOnMap and
 * shareLink catch and log failures; in the other methods, errors from parsing or from starting the
 * activity reach the caller.
 */
package com.pelreto.wlmydaily.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.provider.Settings
import android.text.Html
import android.webkit.URLUtil
import com.pelreto.wlmydaily.calendar.EventModel
import com.pelreto.wlmydaily.ui.screens.external.ExternalLinksActivity
import com.pelreto.wlmydaily.util.EXTERNAL_LINK
import java.text.ParseException
import java.text.SimpleDateFormat
import org.jetbrains.anko.intentFor
import timber.log.Timber

object Router {

    /**
     * The start and end strings must match "yyyy-MM-dd HH:mm", or parse throws ParseException
     * before any activity starts. They are read in the device's default time zone and passed to
     * the calendar as epoch milliseconds.
     */
    @Throws(ParseException::class)
    fun startCalendarEventActivity(context: Context, eventModel: EventModel) {

        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = "vnd.android.cursor.item/event";

        // Converts the HTML description to plain text for the calendar's description field. API 24
        // and later need the flag overload; older versions only have the single-argument form.
        val description = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(eventModel.description, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(eventModel.description).toString()
        }

        val beginDate = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(eventModel.start)
        val endDate = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(eventModel.end)
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginDate.time)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.time)
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
        intent.putExtra(CalendarContract.Events.TITLE, eventModel.name)
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description)
        intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
        intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE)

        // A null or blank rule adds no RRULE extra, so the calendar creates a single,
        // non-repeating event.
        if (!eventModel.recurrence.rule.isNullOrBlank()) {
            intent.putExtra(CalendarContract.Events.RRULE, eventModel.recurrence.rule)
        }

        if (!eventModel.contactEmail.isNullOrBlank()) {
            intent.putExtra(Intent.EXTRA_EMAIL, eventModel.contactEmail)
        }

        if (!eventModel.locationAddress.isNullOrBlank()) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, eventModel.locationAddress)
        }

        // Unlike startExternalLinksActivity and openNotificationSettings, this intent gets no
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(intent)
    }

    fun startExternalLinksActivity(context: Context, url: String) {

        // isNetworkUrl accepts http and https URLs, which open inside ExternalLinksActivity with
        // the URL under EXTERNAL_LINK. Any other scheme, such as mailto: or tel:, goes to
        // whichever app handles ACTION_VIEW for it.
        if (URLUtil.isNetworkUrl(url)) {

            context.startActivity(context.intentFor<ExternalLinksActivity>(EXTERNAL_LINK to url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {

            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * Always leaves the app, whatever the URL's scheme, unlike startExternalLinksActivity.
     */
    fun startExternalBrowser(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun openWiFiSettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }

    fun openNotificationSettings(context: Context) {

        // On Android 8.0 and later, this opens the settings for the "push" channel of this
        // package. Older versions have no channels, so it falls back to the app's details page.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(Settings.EXTRA_APP_PACKAGE, "com.pelreto.wlmydaily")
                putExtra(Settings.EXTRA_CHANNEL_ID, "push")
            }
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.pelreto.wlmydaily", null)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

        context.startActivity(intent)
    }

    fun openLocationOnMap(context: Context, address: String) {

        try {

            // With coordinates 0,0 and a q parameter, Maps searches for the address text.
            // Uri.encode escapes spaces and commas. setPackage limits the intent to Maps, so
            // without Maps installed startActivity throws, and the catch below only logs it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(address)}")).setPackage("com.google.android.apps.maps")
            context.startActivity(intent)
        } catch (exception: Exception) {
            Timber.e(exception)
        }
    }

    /**
     * The subject defaults to an empty string. A null chooser title leaves the system's default
     * title, and any failure to start is logged, not thrown.
     */
    fun shareLink(context: Context, text: String, subject: String = "") {

        try {

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, text)
            }
            context.startActivity(Intent.createChooser(intent, null))
        } catch (exception: Exception) {
            Timber.e(exception)
        }
    }
}
