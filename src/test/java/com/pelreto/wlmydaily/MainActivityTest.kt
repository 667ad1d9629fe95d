package com.pelreto.wlmydaily

import android.view.View
import kotlinx.android.synthetic.main.activity_main.mainWebView
import kotlinx.android.synthetic.main.activity_main.progressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun webAppLoadsWithTheDeviceTokenAndShowsOnPageFinish() {
        val activity = startMain().get()
        assertEquals(WebApp.url, activity.web.lastLoadedUrl)
        assertTrue(prefs.getString("device_token", "")!!.isNotEmpty())
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        activity.web.webViewClient.onPageFinished(activity.mainWebView, WebApp.url)
        assertEquals(View.VISIBLE, activity.mainWebView.visibility)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }
}
