/*
 * Drives the JavaScript bridge that MainActivity registers as "android" by calling its methods
 * directly and reading back the intents they start through nextStarted. Each test starts
 * MainActivity against the local web server from TestSupport, so the bridge, the WebViewClient and
 * the stored preferences are those of a real start.
 */
package com.pelreto.wlmydaily

import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.view.ViewGroup
import android.webkit.WebView
import com.pelreto.wlmydaily.ui.screens.external.ExternalLinksActivity
import com.pelreto.wlmydaily.util.put
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.activity_main.mainWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    /**
     * Pops the next started intent and fails unless it targets ExternalLinksActivity and carries
     * url in its "external_link" extra.
     */
    private fun assertExternalLink(url: String) {
        val intent = nextStarted()!!
        assertEquals(ExternalLinksActivity::class.java.name, intent.component?.className)
        assertEquals(url, intent.getStringExtra("external_link"))
    }

    @Test
    fun bridgeAnswersIsAndroidVersionTokenAndNotificationsAllowed() {
        // With no active network the device token comes back empty; the old network is kept so it
        // can be restored before the next start.
        val network = setNetwork(null)
        assertEquals("", startMain().get().bridge.getDeviceToken())
        setNetwork(network)
        // Clearing preferences drops any stored token, so the next start must fetch one; the
        // bridge then reports exactly the token it stored.
        prefs.edit().clear().apply()
        val bridge = startMain().get().bridge
        assertTrue(bridge.isAndroid())
        assertEquals("8.3.2", bridge.version())
        assertEquals(prefs.getString("device_token", null), bridge.getDeviceToken())
        assertTrue(bridge.getDeviceToken().isNotEmpty())
        assertTrue(bridge.isNotificationsAllowed())
        notifications.setNotificationsEnabled(false)
        assertFalse(bridge.isNotificationsAllowed())
    }

    @Test
    fun linksOpenInTheLinkScreenTheBrowserTheChooserOrMaps() {
        val activity = startMain().get()
        activity.bridge.openLink("https://example.org/a")
        assertExternalLink("https://example.org/a")
        // A mailto link is not sent to the link screen: the started intent just carries the mailto
        // URI as its data.
        activity.bridge.openLink("mailto:someone@example.org")
        assertEquals(Uri.parse("mailto:someone@example.org"), nextStarted()?.data)
        activity.bridge.openLinkInExternalBrowser("https://example.org/b")
        nextStarted()!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Uri.parse("https://example.org/b"), it.data)
        }
        activity.bridge.shareLink("https://example.org/c")
        nextStarted()!!.let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            assertEquals("https://example.org/c", it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        }
        // The address is URL-encoded into a geo query, with spaces becoming %20, and the intent is
        // pinned to the com.google.android.apps.maps package.
        activity.bridge.openLocation("1 Main St")
        nextStarted()!!.let {
            assertEquals("geo:0,0?q=1%20Main%20St", it.dataString)
            assertEquals("com.google.android.apps.maps", it.`package`)
        }
        val client = activity.web.webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.mainWebView, request("https://example.org/d")))
        assertExternalLink("https://example.org/d")
        // A page of the web app itself stays in the WebView, so the override returns false and
        // nothing is started. The next URL only carries that address in its query, and it still
        // goes to the link screen.
        assertFalse(client.shouldOverrideUrlLoading(activity.mainWebView, request(WebApp.url + "/plan")))
        assertNull(nextStarted())
        client.shouldOverrideUrlLoading(activity.mainWebView, request("https://example.org/?next=" + WebApp.url))
        assertExternalLink("https://example.org/?next=" + WebApp.url)
        // After current_env is overwritten, the same web app URL is handed to the link screen, so
        // the in-app check follows the stored environment.
        prefs.put("current_env", "")
        client.shouldOverrideUrlLoading(activity.mainWebView, request(WebApp.url + "/plan"))
        assertExternalLink(WebApp.url + "/plan")
    }

    @Test
    fun addEventOpensTheCalendarInsertScreenAndSkipsAnUnreadableEvent() {
        val bridge = startMain().get().bridge
        // Malformed JSON starts nothing and does not throw out of addEvent.
        bridge.addEvent("{ event: ")
        assertNull(nextStarted())
        bridge.addEvent("""{"event": {"name": "Study", "description": "<b>Read</b>", "start": "2027-01-02 08:00",
            "end": "2027-01-02 09:30", "contact_email": "a@example.org", "location_address": "1 Main St",
            "recurrence": {"rule_ical": "FREQ=DAILY", "exception_dates": []}}}""")
        val intent = nextStarted()!!
        // The expected begin and end times are parsed in the default time zone with the same
        // pattern the event uses.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals(format.parse("2027-01-02 08:00").time, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(format.parse("2027-01-02 09:30").time, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals("Study", intent.getStringExtra(CalendarContract.Events.TITLE))
        // HTML tags in the description are stripped, so <b>Read</b> arrives as Read.
        assertEquals("Read", intent.getStringExtra(CalendarContract.Events.DESCRIPTION))
        assertEquals("FREQ=DAILY", intent.getStringExtra(CalendarContract.Events.RRULE))
        assertEquals("a@example.org", intent.getStringExtra(Intent.EXTRA_EMAIL))
        assertEquals("1 Main St", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
    }

    @Test
    fun externalLinkScreenShowsItsLink() {
        val activity = Robolectric.buildActivity(ExternalLinksActivity::class.java,
                Intent(app, ExternalLinksActivity::class.java).putExtra("external_link", "https://example.org/x")).setup().get()
        // The activity builds its WebView in code without an id, so the test takes it as the first
        // child of the content frame.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://example.org/x", shadowOf(webView).lastLoadedUrl)
    }
}
