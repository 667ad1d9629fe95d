/*
 * Wraps the app's default SharedPreferences in Context extensions, so every accessor here gets the
 * same default preferences file through Context.getSharedPreferences. Typed reads and writes pick
 * the matching getter or putter from the runtime type of the default value or the stored value.
 * Reminder id lists are kept as single strings and split on ", " when read.
 */
package com.pelreto.wlmydaily.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Get sharedPreferences from anywhere with context
 */
fun Context.getSharedPreferences(): SharedPreferences {
    return PreferenceManager.getDefaultSharedPreferences(this)
}

val Context.sharedPreferences: SharedPreferences
    /**
     * Gives Java callers a getter named sharedPreferences instead of one whose JVM signature would
     * clash with the extension function above.
     */
    @JvmName("sharedPreferences") get() = getSharedPreferences()

/**
 * Needed because this function and the extension both compile to a static
 * getSharedPreferences(Context) in the same file class.
 */
@JvmName("sharedPreferencesOf")
fun getSharedPreferences(context: Context) = context.getSharedPreferences()

/**
 * Get value from sharedPreferences
 */
private inline fun <reified T: Any> Context.getSharedValue(key: String, defaultValue: T): T {
    val sp = getSharedPreferences()
    // The default's runtime type picks the getter; any other type throws, even if the key exists.
    val obj: Any = when (defaultValue) {
        is String -> sp.getString(key, defaultValue)
        is Int -> sp.getInt(key, defaultValue)
        is Boolean -> sp.getBoolean(key, defaultValue)
        is Float -> sp.getFloat(key, defaultValue)
        is Long -> sp.getLong(key, defaultValue)
        else -> throw UnsupportedOperationException("Not yet implemented")
    }
    return obj as T
}

/**
 * Put value to sharedPreferences
 */
private inline fun <T: Any> Context.putSharedValue(key: String, value: T) {
    // Delegates to put, so unsupported value types throw there.
    getSharedPreferences().put(key, value)
}

/**
 * Get reminder ids from sharedPreferences
 * @return List<String> ids
 */
fun Context.getReminderIdsList(): List<String> {
    // For example "a, b" gives [a, b]; a missing key gives "", which splits to [""] and filters to
    // an empty list.
    return (getSharedPreferences().getString(REMINDER_IDS, "") as String).split(Regex(", ")).filter { it.isNotEmpty() }
}

/**
 * Get reminder with params ids from sharedPreferences
 * @return List<String> ids
 */
fun Context.getReminderWithParamsIdsList(): List<String> {
    return (getSharedPreferences().getString(REMINDER_IDS_WITH_PARAMS, "") as String).split(Regex(", ")).filter { it.isNotEmpty() }
}

/**
 * Get preference value by key
 */
private inline fun <reified T : Any> SharedPreferences.get(key: String, defaultValue: T): T {
    val obj: Any = when (defaultValue) {
        is String -> this.getString(key, defaultValue)
        is Int -> this.getInt(key, defaultValue)
        is Boolean -> this.getBoolean(key, defaultValue)
        is Float -> this.getFloat(key, defaultValue)
        is Long -> this.getLong(key, defaultValue)
        else -> throw UnsupportedOperationException("Not yet implemented")
    }
    return obj as T
}

/**
 * Put preference value
 */
@SuppressLint("CommitPrefEdits")
fun SharedPreferences.put(key: String, value: Any?) {
    val edit = this.edit()
    // Because the first branch is String?, a null value is handled by putString.
    when (value) {
        is String? -> edit.putString(key, value)
        is Int -> edit.putInt(key, value)
        is Boolean -> edit.putBoolean(key, value)
        is Float -> edit.putFloat(key, value)
        is Long -> edit.putLong(key, value)
        else -> throw UnsupportedOperationException("Not yet implemented")
    }
    // apply updates memory at once and writes to disk in the background, without reporting
    // failure.
    edit.apply()
}
