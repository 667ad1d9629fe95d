/*
 * Builds JavaScript snippets that each create a named CustomEvent, some with a detail payload, and
 * dispatch it on window so the page's listeners for that event name run.
 */
package com.pelreto.wlmydaily.ui.webview.javascript

import org.json.JSONObject

const val NOTIFICATION_STATUS_CHANGED_EVENT = "var evt = new CustomEvent('NotificationsStatusChanged'); " +
        "window.dispatchEvent(evt);"

fun connectionChangeEvent(status: String) = "var evt = new CustomEvent('ReachabilityStatusChanged', { detail: '$status' }); " +
        "window.dispatchEvent(evt);"

fun pushClickedEvent(type: String?, messageId: String?) = "var evt = new CustomEvent('PushClicked', ${pushObject(type, messageId)}); " +
        "window.dispatchEvent(evt);"

/**
 * JSONObject turns the nested map into the CustomEvent init text, an object whose detail holds the
 * type and messageId keys.
 */
fun pushObject(type: String?, messageId: String?) = JSONObject(mapOf("detail" to mapOf("type" to type, "messageId" to messageId))).toString()

fun tokenRefreshEvent(deviceToken: String) = "var evt = new CustomEvent('RefreshDeviceToken', { detail: '$deviceToken' }); " +
        "window.dispatchEvent(evt);"

/**
 * A null params is interpolated as the text null inside the quotes.
 */
fun reminderClickedEvent(params: String?) = "var evt = new CustomEvent('ReminderClicked', { detail: {params: '${params}'}}); " +
        "window.dispatchEvent(evt);"
