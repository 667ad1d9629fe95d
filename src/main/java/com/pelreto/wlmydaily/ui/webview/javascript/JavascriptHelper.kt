package com.pelreto.wlmydaily.ui.webview.javascript

import android.webkit.JavascriptInterface

/**
 * This is the helper that exposes the native methods to JavaScript and passes the calls on to the listener.
 * @param javascriptListener interface that handles the native JavaScript defined methods in other classes
 * @property isAndroid Gives the ability to know in the web project that we are in android.
 * @property version Gives the app version.
 * @property openLink Opens the given url as a link.
 * @property openLinkInExternalBrowser Opens the given url in an external browser.
 * @property updateLocalActiveReminders Passes the active reminders to the listener.
 * @property updateLocalActiveRemindersWithParams Passes the active reminders with params to the listener.
 * @property shareLink Gives the ability to share the url.
 * @property hardReset Asks the listener for a hard reset.
 * @property addEvent Allows to add a calendar event.
 * @property getDeviceToken Allows to get the device token.
 * @property isNotificationsAllowed Allows to get value which says whether push is allowed.
 * @property updateUserStatus Allows to update the user status
 * @property turnOnNotifications Allows to turn on notifications
 * @property openLocation Allows to open the given address.
 * @property getLatestClickedReminder Allows to know whether a reminder was the latest thing clicked.
 * @property getLatestClickedReminderParams Allows to get the params of the latest clicked reminder.
 * @property getLatestClickedPushNotification Allows to get the latest clicked push notification.
 */

class JavascriptHelper(private val javascriptListener: JavascriptListener) {
    @JavascriptInterface
    fun isAndroid(): Boolean {
        return true
    }

    @JavascriptInterface
    fun version(): String {
        return "8.3.2"
    }

    @JavascriptInterface
    fun openLink(link: String) {
        javascriptListener.handleExternalLink(link)
    }

    @JavascriptInterface
    fun openLinkInExternalBrowser(link: String) {
        javascriptListener.handleBrowserlLink(link)
    }

    @JavascriptInterface
    fun updateLocalActiveReminders(data: String) {
        javascriptListener.handleReminders(data)
    }

    @JavascriptInterface
    fun updateLocalActiveRemindersWithParams(data: String) {
        javascriptListener.handleRemindersWithParams(data)
    }


    @JavascriptInterface
    fun shareLink(link: String) {
        javascriptListener.handleLinkShare(link)
    }

    @JavascriptInterface
    fun hardReset() {
        javascriptListener.handleHardRest()
    }

   @JavascriptInterface
   fun addEvent(calendarEvent : String) = javascriptListener.handleCalendarEvent(calendarEvent)

    @JavascriptInterface
    fun getDeviceToken() : String {
        return javascriptListener.handleGetDeviceToken()
    }

    @JavascriptInterface
    fun updateUserStatus(status: String) = javascriptListener.handleUserStatusUpdate(status)

    @JavascriptInterface
    fun isNotificationsAllowed() : Boolean {
        return javascriptListener.handleIsNotificationsAllowed()
    }

    @JavascriptInterface
    fun turnOnNotifications() = javascriptListener.handleTurnOnNotifications()

    @JavascriptInterface
    fun openLocation(address: String) = javascriptListener.handleOpenLocation(address)

    @JavascriptInterface
    fun getLatestClickedReminder() = javascriptListener.handleLatestClickedReminder()

    @JavascriptInterface
    fun getLatestClickedReminderParams() = javascriptListener.handleLatestClickedReminderParams()

    @JavascriptInterface
    fun getLatestClickedPushNotification() = javascriptListener.handleLatestClickPushNotification()
}
