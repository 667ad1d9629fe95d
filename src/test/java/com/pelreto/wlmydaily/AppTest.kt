/*
 * Checks the app's Timber setup under Robolectric. A log call must reach logcat tagged with its
 * caller and thread, an empty message is replaced before it reaches Crashlytics, and an exception
 * is logged together with its throwable.
 */
package com.pelreto.wlmydaily

import android.util.Log
import com.crashlytics.android.Crashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun logLinesReachCrashlyticsTaggedWithTheirCaller() {
        assertTrue(app is BibleApp)
        Timber.i("hello")
        val line = ShadowLog.getLogs().last { it.tag.startsWith("@@ ") }
        assertTrue(line.tag, line.tag.matches(Regex("""@@ AppTest\.logLinesReachCrashlytics\w+:\d+ thread\[.+]""")))
        assertEquals("hello", line.msg)
        val tree = Timber.forest().first { it is Timber.DebugTree }
        // Calls DebugTree's protected log method by reflection so that an empty message can be
        // logged directly; both the last logcat line and Crashlytics' "message" key are then
        // expected to read "_".
        Timber.DebugTree::class.java.getDeclaredMethod("log", Int::class.java, String::class.java, String::class.java, Throwable::class.java)
                .apply { isAccessible = true }.invoke(tree, Log.INFO, "tag", "", null)
        assertEquals("_", ShadowLog.getLogs().last().msg)
        assertEquals("_", Crashlytics.keys["message"])
        val error = IllegalStateException("broken")
        Timber.e(error, "failed")
        assertTrue(ShadowLog.getLogs().any { it.throwable === error })
        assertTrue(Crashlytics.keys["message"]!!.startsWith("failed"))
    }
}
