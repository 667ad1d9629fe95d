// Stand-in for Crashlytics (crash reporting service), which no registry here serves: once started
// by Fabric.with and not disabled, it keeps the keys it is given and writes log lines and exceptions
// to Android's log; nothing is sent anywhere.
package com.crashlytics.android

import android.util.Log
import com.crashlytics.android.core.CrashlyticsCore

class Crashlytics private constructor(private val core: CrashlyticsCore) {

    class Builder {
        private var core = CrashlyticsCore.Builder().build()

        fun core(core: CrashlyticsCore) = apply { this.core = core }

        fun build() = Crashlytics(core)
    }

    companion object {
        private const val TAG = "Crashlytics"
        private var active = false

        /** The keys given with setString, as the next crash report would carry them. */
        val keys = mutableMapOf<String, String?>()

        internal fun start(kit: Crashlytics) {
            active = !kit.core.disabled
        }

        @JvmStatic
        fun setString(key: String, value: String?) {
            if (active) keys[key] = value
        }

        @JvmStatic
        fun log(priority: Int, tag: String?, msg: String) {
            if (active) Log.println(priority, tag ?: TAG, msg)
        }

        @JvmStatic
        fun logException(throwable: Throwable) {
            if (active) Log.e(TAG, "logException", throwable)
        }
    }
}
