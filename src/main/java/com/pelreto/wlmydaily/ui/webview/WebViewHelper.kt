/*
 * Wraps a WebView to configure it, route its navigation and report page-load progress to a
 * WebViewPageLoadingListener. setupWebView must run first: it applies the settings, registers the
 * JavaScript bridge and installs the chrome and view clients. Links and popups are checked by
 * isCurrentEnvUrl against a URL prefix stored in shared preferences, and any other URL is handed
 * to Router. A file-chooser request keeps the WebView's callback in imageUploadCallback until
 * uploadProfileImage answers it. loadCurrentEnv also starts a background check of app.json that
 * clears the cache and reloads when the reported version changes.
 */
package com.pelreto.wlmydaily.ui.webview

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import com.badoo.mobile.util.WeakHandler
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.esafirm.imagepicker.model.Image
import com.pelreto.wlmydaily.R
import com.pelreto.wlmydaily.configuration.CURRENT_ENV_URL
import com.pelreto.wlmydaily.ui.Router
import com.pelreto.wlmydaily.ui.webview.javascript.JavascriptHelper
import com.pelreto.wlmydaily.ui.webview.javascript.JavascriptListener
import com.pelreto.wlmydaily.ui.webview.javascript.connectionChangeEvent
import com.pelreto.wlmydaily.util.CURRENT_ENV_KEY
import com.pelreto.wlmydaily.util.ImageUtil
import com.pelreto.wlmydaily.util.sharedPreferences
import com.pelreto.wlmydaily.util.isNetworkAvailable
import com.pelreto.wlmydaily.util.put

import java.io.File
import java.net.URL

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import timber.log.Timber

class WebViewHelper(val webView: WebView, val webViewPageLoadingListener: WebViewPageLoadingListener,
                    private val javascriptListener: JavascriptListener) {

    /**
     * Handler on the main looper, used to bring work from the background version check back to the
     * UI thread.
     */
    @JvmField
    internal val weakHandler = WeakHandler(Looper.getMainLooper())

    /**
     * Pending callback from onShowFileChooser; uploadProfileImage answers it and then clears it.
     */
    var imageUploadCallback: ValueCallback<Array<Uri>>? = null

    fun updateNetworkConnectionStatus(status: String) {
        // post queues the script on the WebView's UI thread, so this can be called from any
        // thread.
        webView.post {
            webView.evaluateJavascript(connectionChangeEvent(status), null)
        }
    }

    fun evaluateJavascriptEvent(event: String) {
        webView.post {
            webView.evaluateJavascript(event, null)
        }
    }

    fun forceCacheIfOffline(isNetworkAvailable: Boolean) {
        // Offline, cached pages are served even when stale; online, the normal cache rules apply.
        webView.settings.cacheMode = if (!isNetworkAvailable) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_DEFAULT
    }

    fun uploadProfileImage(context: Context, image: Image?) {
        // A null image becomes an empty path, and compressImage's result decides what the callback
        // receives.
        val img = if (image == null) "" else File(image.path).absolutePath
        val compressedImage = ImageUtil.compressImage(context, img)

        // An empty compressed path sends null, which the WebView treats as a cancelled choice.
        imageUploadCallback?.onReceiveValue(
                if (compressedImage.isNotEmpty()) arrayOf(Uri.fromFile(File(compressedImage))) else null)

        // Cleared so a later call with no new chooser request does nothing.
        imageUploadCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setupWebView(context: Context) {
        CookieManager.getInstance().setAcceptCookie(true)
        webView.settings.setJavaScriptEnabled(true)
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.setDomStorageEnabled(true)
        webView.settings.setAppCachePath(context.applicationContext.cacheDir.absolutePath)
        webView.settings.setAppCacheEnabled(true)
        webView.settings.setDatabaseEnabled(true)
        webView.settings.setAllowUniversalAccessFromFileURLs(false)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Page scripts reach JavascriptHelper through a global object named android.
        webView.addJavascriptInterface(JavascriptHelper(javascriptListener), "android")
        webView.settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Sets the cache mode from the current connectivity before any page loads.
        forceCacheIfOffline(context.isNetworkAvailable())
        setWebViewClients(context)
    }

    private fun setWebViewClients(context: Context) {
        webView.webChromeClient = object : WebChromeClient() {
            // Handles window.open and target links without creating a new WebView: the focused
            // node's href is read through a message and loaded here or opened externally.
            // Returning true claims the request without using resultMsg.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean,
                                        isUserGesture: Boolean, resultMsg: Message?): Boolean {
                if (view == null) return false
                val newUrl = view.handler.obtainMessage()
                view.requestFocusNodeHref(newUrl)
                // requestFocusNodeHref puts the link under the url key of the message's data; with
                // no url there is nothing to open.
                val url = newUrl.data.getString("url") ?: return false
                if (isCurrentEnvUrl(context, url)) {
                    webView.loadUrl(url)
                } else {
                    Router.startExternalLinksActivity(context, url)
                }
                return true
            }

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                // Held until uploadProfileImage answers it with the picker's result.
                imageUploadCallback = filePathCallback
                // This cast requires the context given to setupWebView to be an Activity.
                val imagePicker = ImagePicker.create(context as Activity)
                imagePicker.single().returnMode(ReturnMode.ALL)
                        .toolbarImageTitle(context.resources.getString(R.string.image_picker_title))
                        .theme(R.style.ImagePickerTheme)
                        .start()

                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Errors on the main frame, or with no request, count as page failures; errors on
                // subresources do not.
                if (request?.isForMainFrame != false) webViewPageLoadingListener.pageFailed()
                super.onReceivedError(view, request, error)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                webViewPageLoadingListener.pageStarted()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                webViewPageLoadingListener.pageLoaded()
                super.onPageFinished(view, url)
            }

            // Links outside the current environment are opened externally
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                if (!isCurrentEnvUrl(context, url)) {
                    Router.startExternalLinksActivity(context, url)
                    return true
                }
                // Returning false lets the WebView load same-environment links itself.
                return false
            }

        }
    }

    private fun isCurrentEnvUrl(context: Context, url: String): Boolean =
            context.sharedPreferences.getString(CURRENT_ENV_KEY, "")!!.let {
                it.isNotEmpty() && url.startsWith(it) && Uri.parse(url).authority == Uri.parse(it).authority
            }

    fun resetWebCookies() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
    }

    fun reloadPage(context: Context) {
        webView.post {
            // App cache is off while the cache is cleared and a blank page is shown, then it is
            // turned back on before the environment loads.
            webView.settings.setAppCacheEnabled(false)
            webView.clearCache(true)
            webView.loadUrl("about:blank")
            webView.settings.setAppCacheEnabled(true)
            loadCurrentEnv(context)
        }
    }

    fun loadCurrentEnv(context: Context) {
        webView.post{
            // The version check runs in the background, so its own reload may come after this
            // loadUrl.
            clearCacheIfNeeded(context)
            webView.loadUrl(CURRENT_ENV_URL)
        }
    }

    // Clears the cache and reloads when the web app version has changed
    private fun clearCacheIfNeeded(context: Context) {
        // Runs off the main thread because URL.readText does blocking network I/O.
        GlobalScope.launch {
            if (context.isNetworkAvailable()) {
                val urlTimeInMillis: Long = System.currentTimeMillis()
                try {
                    // The timestamp query makes each request URL unique, so a cached app.json is
                    // not reused.
                    val endpoint: String = "$CURRENT_ENV_URL/app.json?$urlTimeInMillis"
                    val result = URL(endpoint).readText()
                    val latestVersion = JSONObject(result).get("version")
                    val currentVersion = context.sharedPreferences.getString("wep_app_version", "")!!
                    // When no version is stored yet, or a different one arrives, the new version
                    // is saved and the page is reloaded.
                    if (currentVersion.isEmpty() || currentVersion != latestVersion) {
                        context.sharedPreferences.put("wep_app_version", latestVersion)

                        // WebView calls must run on the main thread, so the clear and the reload
                        // are posted back through weakHandler.
                        weakHandler.post(Runnable {
                            webView.clearCache(true)
                            webView.post {
                                webView.loadUrl(CURRENT_ENV_URL)
                            }
                        })
                    }
                } catch (e: Exception) {
                    // Network, parse and missing-key failures are only logged, and the loaded page
                    // stays as it is.
                    Timber.e(e, "VERSION FAILED")
                }
            }
        }
    }
}
