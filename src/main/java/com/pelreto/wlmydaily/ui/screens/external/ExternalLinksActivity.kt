/*
 * Shows one link inside the app: onCreate builds a WebView in code, makes it the whole content
 * view and loads the URL from the EXTERNAL_LINK extra.
 */
package com.pelreto.wlmydaily.ui.screens.external

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import com.pelreto.wlmydaily.util.EXTERNAL_LINK

/**
 * Shows the link given in the "external_link" extra.
 */
class ExternalLinksActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra(EXTERNAL_LINK))
    }
}
