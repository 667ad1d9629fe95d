/*
 * Exercises MainActivity and MainPresenter under Robolectric against the local web server from
 * TestSupport. Tests start the activity through startMain and then play the platform's part by
 * hand. They call WebViewClient and WebChromeClient callbacks, deliver new intents and activity
 * results, and toggle network and notification state. The main looper is idled so that posted work
 * runs before the assertions, and work done off the main thread is awaited with waitFor.
 */
package com.pelreto.wlmydaily

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.widget.Button
import com.pelreto.wlmydaily.configuration.Environment
import com.pelreto.wlmydaily.ui.screens.main.MainActivity
import com.pelreto.wlmydaily.ui.screens.main.MainPresenter
import com.pelreto.wlmydaily.util.put
import java.io.File
import java.io.FileNotFoundException
import kotlinx.android.synthetic.main.activity_main.mainWebView
import kotlinx.android.synthetic.main.activity_main.progressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Builds the intent a notification click would deliver to MainActivity, with each pair
     * becoming a string extra.
     */
    private fun clickIntent(vararg extras: Pair<String, String>) =
            Intent(app, MainActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }

    @Test
    fun webAppLoadsWithTheDeviceTokenAndShowsOnPageFinish() {
        val activity = startMain().get()
        assertEquals(WebApp.url, activity.web.lastLoadedUrl)
        assertTrue(prefs.getString("device_token", "")!!.isNotEmpty())
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        // An error on a sub-resource, not on the main frame, must not end the loading state, so
        // the progress bar stays visible.
        activity.web.webViewClient.onReceivedError(activity.mainWebView, request(WebApp.url + "/logo.png", mainFrame = false), null)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        activity.web.webViewClient.onPageFinished(activity.mainWebView, WebApp.url)
        assertEquals(View.VISIBLE, activity.mainWebView.visibility)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun presenterShowsTheOfflineDialogOnlyOnFirstStartAndDefaultsToProd() {
        // A recording View notes, in order, which presenter callbacks fire, without any activity.
        val calls = mutableListOf<String>()
        val presenter = MainPresenter(object : MainPresenter.View {
            override fun evaluateJavascriptEvent(token: String) { calls += "event" }
            override fun showEnvPicker(environments: Array<Environment>, environmentsName: ArrayList<String>) {}
            override fun loadDefaultPage() { calls += "load" }
            override fun showNetworkOfflineDialog() { calls += "offline" }
        })
        // With no token stored and false passed, only the offline dialog is asked for, and PROD's
        // env is written as current_env.
        presenter.loadCurrentEnvIfTokenAvailable(app, false)
        assertEquals(listOf("offline"), calls)
        assertEquals(Environment.PROD.env, prefs.getString("current_env", ""))
        prefs.put("device_token", "stored")
        // Once a token is stored, the page loads whichever flag is passed, which gives two more
        // load calls.
        presenter.loadCurrentEnvIfTokenAvailable(app, true)
        presenter.loadCurrentEnvIfTokenAvailable(app, false)
        assertEquals(listOf("offline", "load", "load"), calls)
    }

    @Test
    fun offlineFirstStartShowsTheDialogThatRetriesAndOpensSettings() {
        val network = setNetwork(null)
        val activity = startMain().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertNull(activity.web.lastLoadedUrl)
        dialog.findViewById<Button>(R.id.openSettingsButton).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted()?.action)
        setNetwork(network)
        dialog.findViewById<Button>(R.id.tryAgainButton).performClick()
        // Idling runs the work the click posted before the test checks that the dialog closed and
        // the web app loaded.
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(WebApp.url, activity.web.lastLoadedUrl)
    }

    @Test
    fun aNewWebAppVersionIsStoredAndTheCacheCleared() {
        prefs.put("wep_app_version", "0.9")
        val activity = startMain().get()
        // The version check runs off the main thread, so the test polls until the cache is cleared
        // and then reads the newly stored version.
        waitFor { activity.web.wasClearCacheCalled() }
        assertEquals("1.0.0", prefs.getString("wep_app_version", ""))
        assertTrue(activity.web.wasClearCacheCalled())
    }

    @Test
    fun anUnreadableAppJsonLeavesTheVersionAndCache() {
        prefs.put("wep_app_version", "0.9")
        // Pointing the environment at a path the server lacks makes it answer 404, which surfaces
        // as a logged FileNotFoundException. The test waits for that log because a failed read
        // changes nothing else it could poll.
        val activity = startMain(env = WebApp.url + "/missing").get()
        waitFor { ShadowLog.getLogs().any { it.throwable is FileNotFoundException } }
        assertEquals("0.9", prefs.getString("wep_app_version", ""))
        assertFalse(activity.web.wasClearCacheCalled())
    }

    @Test
    fun notificationClicksAreKeptForThePageOrSentToTheRunningPage() {
        assertEquals("", startMain().get().bridge.getLatestClickedPushNotification())
        val pushed = startMain(clickIntent("push" to "push_notification", "type" to "daily news", "message_id" to "007"))
        // A click on the launching intent is held as JSON for the page to ask for, with message_id
        // renamed to messageId.
        assertEquals("""{"detail":{"type":"daily news","messageId":"007"}}""", pushed.get().bridge.getLatestClickedPushNotification())
        // Later clicks reach the already running page as dispatched events, and a reminder event
        // carries its params.
        pushed.newIntent(clickIntent("push" to "reminders", "params" to "p1"))
        idle()
        assertTrue(pushed.get().web.lastEvaluatedJavascript.contains("'ReminderClicked', { detail: {params: 'p1'}}"))
        // A message_id without any push extra is still sent as a message click.
        pushed.newIntent(clickIntent("message_id" to "m2", "type" to "news"))
        idle()
        assertTrue(pushed.get().web.lastEvaluatedJavascript.contains("""{"type":"news","messageId":"m2"}"""))
        pushed.newIntent(clickIntent("message_id" to "m3"))
        idle()
        // With no type extra, type is sent as null.
        assertTrue(pushed.get().web.lastEvaluatedJavascript.contains("""{"type":null,"messageId":"m3"}"""))
        val reminded = startMain(clickIntent("push" to "reminders", "params" to "p1")).get()
        assertTrue(reminded.bridge.getLatestClickedReminder())
        assertEquals("p1", reminded.bridge.getLatestClickedReminderParams())
    }

    @Test
    fun hardResetClearsCookiesAndReloadsFromTheChosenEnvironment() {
        val activity = startMain().get()
        CookieManager.getInstance().setCookie(WebApp.url, "session=1")
        // Even with no network, choosing item 1 in the environment picker saves STAGE's env and
        // loads it.
        setNetwork(null)
        activity.bridge.hardReset()
        // The cookies are already gone right after hardReset, before any environment is picked.
        assertNull(CookieManager.getInstance().getCookie(WebApp.url))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        idle()
        assertEquals(Environment.STAGE.env, prefs.getString("current_env", ""))
        assertEquals(Environment.STAGE.env, activity.web.lastLoadedUrl)
    }

    @Test
    fun notificationSettingsOpenAndAChangedStatusIsSentOnResume() {
        val controller = startMain()
        val activity = controller.get()
        activity.bridge.turnOnNotifications()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted()?.action)
        // A pause and resume with the notification state unchanged sends nothing to the page.
        controller.pause().resume()
        idle()
        assertNull(activity.web.lastEvaluatedJavascript)
        controller.pause()
        // Disabling notifications while paused makes the next resume report
        // NotificationsStatusChanged.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        controller.resume()
        idle()
        assertTrue(activity.web.lastEvaluatedJavascript.contains("NotificationsStatusChanged"))
    }

    @Test
    fun networkChangesAreSentToThePage() {
        val activity = startMain().get()
        // The activity registers exactly one network callback, and calling it directly mimics the
        // platform losing and regaining a network.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        callback.onLost(ShadowNetwork.newInstance(1))
        idle()
        assertTrue(activity.web.lastEvaluatedJavascript.contains("detail: 'unreachable'"))
        callback.onAvailable(ShadowNetwork.newInstance(1))
        idle()
        assertTrue(activity.web.lastEvaluatedJavascript.contains("detail: 'reachable'"))
    }

    @Test
    fun aPickedImageIsCompressedForThePageAndACancelHandsBackNothing() {
        val activity = startMain().get()
        // This starts as an empty array rather than null, so a later null proves that the callback
        // ran and handed back nothing.
        var picked: Array<Uri>? = arrayOf()
        val pick = { activity.web.webChromeClient.onShowFileChooser(activity.mainWebView, ValueCallback { picked = it }, null) }
        pick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(553, request.requestCode)
        val image = File(app.cacheDir, "picked.jpg")
        // A 1224 by 816 JPEG is expected to come back 612 pixels wide, half its width.
        image.outputStream().use { Bitmap.createBitmap(1224, 816, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertEquals(612, BitmapFactory.decodeFile(picked!!.single().path).width)
        pick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)
        val notAnImage = File(app.cacheDir, "notes.txt").apply { writeText("notes") }
        // Makes the shadow BitmapFactory fail on bytes that are not an image instead of returning
        // a placeholder bitmap, so the text file is rejected.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        pick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notAnImage)))
        assertNull(picked)
        // Puts a plain file at that external storage path after deleting whatever was there;
        // picking a valid image is then expected to hand back null too.
        File(android.os.Environment.getExternalStorageDirectory(), "bttb").apply { deleteRecursively(); writeText("") }
        pick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertNull(picked)
    }

    @Test
    fun backStepsBackInTheWebViewExceptOnSignInPages() {
        val activity = startMain().get()
        activity.web.setCanGoBack(true)
        activity.onBackPressed()
        // One back press with history available is expected to record two goBack calls and to keep
        // the activity open.
        assertEquals(2, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        // On a sign-in page, back does not step back in the WebView; it finishes the activity
        // instead.
        activity.mainWebView.loadUrl(WebApp.url + "/sign-in")
        activity.onBackPressed()
        assertEquals(2, activity.web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
