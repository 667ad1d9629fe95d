/*
 * Callbacks for when the main page starts loading, fails or finishes.
 */
package com.pelreto.wlmydaily.ui.webview

interface WebViewPageLoadingListener {
    fun pageStarted()
    fun pageFailed()
    fun pageLoaded()
}
