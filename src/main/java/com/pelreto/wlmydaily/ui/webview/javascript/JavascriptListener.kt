/*
 * Declares the actions JavascriptHelper forwards from the web page: ten return nothing, while the
 * five returning a Boolean or String have that value handed back to the calling script.
 */
package com.pelreto.wlmydaily.ui.webview.javascript

/**
 * Interface defining all possible handling actions
 */
interface JavascriptListener {
    fun handleExternalLink(url: String)
    fun handleBrowserlLink(url: String)
    fun handleReminders(reminders: String)
    fun handleRemindersWithParams(reminders: String)
    fun handleLatestClickedReminder(): Boolean
    /**
     * Nullable, so the script may receive null.
     */
    fun handleLatestClickedReminderParams(): String?
    fun handleLinkShare(link: String)
    fun handleHardRest()
    fun handleCalendarEvent(eventJson: String)
    fun handleGetDeviceToken(): String
    fun handleUserStatusUpdate(status: String)
    fun handleIsNotificationsAllowed(): Boolean
    fun handleTurnOnNotifications()
    fun handleOpenLocation(address: String)
    fun handleLatestClickPushNotification(): String
}
