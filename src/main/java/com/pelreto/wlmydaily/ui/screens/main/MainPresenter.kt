/*
 * Runs the main screen's startup and its bridge to the web page. It picks the stored environment
 * URL and makes sure a push device token is stored before the default page loads. Startup goes
 * through loadCurrentEnvIfTokenAvailable and then loadCurrentEnvIfNetworkAvailable; the latter may
 * fetch a token asynchronously and come back through tokenRefreshed. State lives in shared
 * preferences and in the global CURRENT_ENV_URL. The view is held as nullable so that clear can
 * detach it.
 */
package com.pelreto.wlmydaily.ui.screens.main

import android.content.Context
import android.support.v4.app.NotificationManagerCompat
import android.webkit.CookieManager

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.pelreto.wlmydaily.calendar.CalendarEventModel
import com.pelreto.wlmydaily.configuration.CURRENT_ENV_URL
import com.pelreto.wlmydaily.configuration.Environment
import com.pelreto.wlmydaily.notifications.ReminderScheduler
import com.pelreto.wlmydaily.notifications.RemindersModel
import com.pelreto.wlmydaily.notifications.RemindersModelWithParams
import com.pelreto.wlmydaily.util.CURRENT_ENV_KEY
import com.pelreto.wlmydaily.util.DEVICE_TOKEN
import com.pelreto.wlmydaily.util.PUSH_NOTIFICATIONS_ALLOWED
import com.pelreto.wlmydaily.util.getSharedPreferences
import com.pelreto.wlmydaily.util.put
import java.io.IOException

class MainPresenter(private var view: View?) {

    /**
     * Callbacks the presenter drives; every call goes through view?., so none of them run after
     * clear.
     */
    interface View {
        fun evaluateJavascriptEvent(token: String)

        fun showEnvPicker(environments: Array<Environment>, environmentsName: ArrayList<String>)

        fun loadDefaultPage()

        fun showNetworkOfflineDialog()
    }

    /**
     * Preference flag that stays true until a stored token first lets the default page load.
     */
    private val FIRST_START_KEY: String = "first_start"
    private val LOGGED_IN = "loggedIn"
    private val LOGGED_OUT = "loggedOut"

    private fun loadCurrentEnvIfNetworkAvailable(context: Context, isNetworkAvailable: Boolean) {
        // Being offline blocks only the very first start; once FIRST_START_KEY is false, an
        // offline start still goes on to load the page.
        if (!isNetworkAvailable && getSharedPreferences(context).getBoolean(FIRST_START_KEY, true)) {
            view?.showNetworkOfflineDialog()
        } else {
            // An empty string means no token has been stored yet.
            val token = getSharedPreferences(context).getString(DEVICE_TOKEN, "") as String
            if (token.isNotEmpty()) {
                getSharedPreferences(context).put(FIRST_START_KEY, false)
                view?.loadDefaultPage()
            } else {
                // The token lookup is asynchronous. On success, tokenRefreshed stores the token
                // and, while still on first start, reruns the startup chain, which now finds the
                // token and loads the page.
                FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
                    tokenRefreshed(context, instanceIdResult.token, isNetworkAvailable)
                }
            }
        }
    }

    fun tokenRefreshed(context: Context, token: String, isNetworkAvailable: Boolean) {
        // Stored before the first-start check so that the rerun startup path sees the token.
        getSharedPreferences(context).put(DEVICE_TOKEN, token)
        if (getSharedPreferences(context).getBoolean(FIRST_START_KEY, true)) {
            loadCurrentEnvIfTokenAvailable(context, isNetworkAvailable)
        }
        // The token reaches the page only after a login has set PUSH_NOTIFICATIONS_ALLOWED.
        if (getSharedPreferences(context).getBoolean(PUSH_NOTIFICATIONS_ALLOWED, false)) {
            view?.evaluateJavascriptEvent(token)
        }
    }

    fun loadCurrentEnvIfTokenAvailable(context: Context, isNetworkAvailable: Boolean) {
        // Falls back to the production URL when none is saved, then writes the value back so the
        // choice persists.
        CURRENT_ENV_URL = getSharedPreferences(context).getString(CURRENT_ENV_KEY, Environment.PROD.env) as String
        getSharedPreferences(context).put(CURRENT_ENV_KEY, CURRENT_ENV_URL)
        loadCurrentEnvIfNetworkAvailable(context, isNetworkAvailable)
    }

    @Throws(IOException::class)
    fun handleUserStatusUpdate(context: Context, status: String) {
        // Any status other than these two strings is ignored.
        if (status == LOGGED_IN) {
            CookieManager.getInstance().flush()
            getSharedPreferences(context).put(PUSH_NOTIFICATIONS_ALLOWED, true)
        } else if (status == LOGGED_OUT) {
            val cm = CookieManager.getInstance()
            // Overwrites the session cookie for that domain and flushes it, then deletes the
            // Firebase instance id.
            cm.setCookie("*.service.example", "connect.sid=''")
            cm.flush()
            FirebaseInstanceId.getInstance().deleteInstanceId()
            getSharedPreferences(context).put(PUSH_NOTIFICATIONS_ALLOWED, false)
        }
    }

    fun checkNotificationStatusChanged(context: Context): Boolean {
        // Compares against the value saved by pause; with nothing saved yet, it assumes
        // notifications were enabled.
        val oldStatus = getSharedPreferences(context).getBoolean("last_notification_status", true)
        val newStatus = NotificationManagerCompat.from(context).areNotificationsEnabled()
        return oldStatus != newStatus
    }

    fun chooseNewEnv() {
        val envsList: ArrayList<String> = ArrayList()
        val envs = Environment.values()
        envs.forEach {
            // Labels are built in the same order as envs, so an index picked in the list maps to
            // the matching Environment.
            envsList.add("${it.name} (${it.env})")
        }

        view?.showEnvPicker(envs, envsList)
    }

    fun setupNewEnv(context: Context, environment: Environment) {
        // Saved so that loadCurrentEnvIfTokenAvailable picks this environment on the next start.
        getSharedPreferences(context).put(CURRENT_ENV_KEY, environment.env)
        CURRENT_ENV_URL = environment.env
    }

    fun handleReminders(context: Context, reminders: String, errorHandler: (() -> Unit)?) {
        // Parses the JSON and hands the model, with the optional errorHandler, to the scheduler.
        val remindersModel = Gson().fromJson(reminders, RemindersModel::class.java)
        ReminderScheduler.scheduleReminders(context, remindersModel, errorHandler)
    }

    /**
     * Same flow as handleReminders, but for the model that carries parameters.
     */
    fun handleRemindersWithParams(context: Context, reminders: String, errorHandler: (() -> Unit)?) {
        val remindersModel = Gson().fromJson(reminders, RemindersModelWithParams::class.java)
        ReminderScheduler.scheduleRemindersWithParams(context, remindersModel, errorHandler)
    }

    /**
     * Any exception during parsing yields null instead of propagating.
     */
    fun parseCalendarEventModel(eventJson: String): CalendarEventModel? = try {
        Gson().fromJson(eventJson, CalendarEventModel::class.java)
    } catch (exception: Exception) {null}

    fun pause(context: Context) {
        // Snapshot read later by checkNotificationStatusChanged.
        getSharedPreferences(context).put("last_notification_status", NotificationManagerCompat.from(context).areNotificationsEnabled())
    }

    fun clear() {
        // Detaching the view turns later callbacks, such as a pending token listener, into no-ops.
        view = null
    }

    fun handleGetDeviceToken(context: Context): String {
        // Returns an empty string when no token has been stored.
        return getSharedPreferences(context).getString(DEVICE_TOKEN, "") as String
    }
}
