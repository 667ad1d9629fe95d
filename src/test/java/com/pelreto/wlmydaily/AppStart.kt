package com.pelreto.wlmydaily

import android.view.View
import java.net.URL
import kotlinx.android.synthetic.main.activity_main.mainWebView
import kotlinx.android.synthetic.main.activity_main.progressBar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, Robolectric, as Android would: BibleApp from the manifest, then
 * MainActivity through its life cycle, its "current_env" setting pointing at the stand-in web app of
 * stubs/webapp on 127.0.0.1. The WebView's own part, fetching the page and telling the app that it
 * finished, is done here as the host's. Prints what the app did. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val activity = startMain().get()
        val url = activity.web.lastLoadedUrl
        val page = URL(url).readText()
        activity.web.webViewClient.onPageFinished(activity.mainWebView, url)
        waitFor { prefs.getString("wep_app_version", "")!!.isNotEmpty() }
        val shown = { view: View -> if (view.visibility == View.VISIBLE) "shown" else "hidden" }
        println("Application:       ${app.javaClass.name}")
        println("WebView loaded:    $url (${page.length} bytes: ${Regex("<title>(.*)</title>").find(page)?.groupValues?.get(1)})")
        println("WebView:           ${shown(activity.mainWebView)}")
        println("Progress bar:      ${shown(activity.progressBar)}")
        println("Device token:      ${prefs.getString("device_token", "")}")
        println("Web app version:   ${prefs.getString("wep_app_version", "")}")
    }
}
