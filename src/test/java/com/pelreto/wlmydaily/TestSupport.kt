/*
 * Shared fixtures for the Robolectric tests. They provide a local HTTP server for the files in
 * stubs/webapp, and shortcuts to the application, its preferences and the shadow alarm and
 * notification managers. Helpers start MainActivity, run main-looper work, change the network and
 * build WebView requests. startMain is the usual entry point; it writes current_env before the
 * activity is created, so the app loads from the local server.
 */
package com.pelreto.wlmydaily

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.pelreto.wlmydaily.ui.screens.main.MainActivity
import com.pelreto.wlmydaily.ui.webview.javascript.JavascriptHelper
import com.pelreto.wlmydaily.util.getSharedPreferences
import com.pelreto.wlmydaily.util.put
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.android.synthetic.main.activity_main.mainWebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** The stand-in web app of stubs/webapp, served on 127.0.0.1 as the app's environment. */
object WebApp {
    /**
     * Port 0 lets the system pick a free port; the server starts when WebApp is first used, and
     * url is built from the bound port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val file = File("stubs/webapp", exchange.requestURI.path.trim('/').ifEmpty { "index.html" })
            val body = if (file.isFile) file.readBytes() else ByteArray(0)
            // A missing file gets 404 with length -1, which sends no body; a found file is sent
            // with its exact length.
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
}

val app: Application get() = RuntimeEnvironment.getApplication()
val prefs get() = app.getSharedPreferences()

val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for work off the main thread, running what it posts to the main thread. */
fun waitFor(done: () -> Boolean) {
    // Gives up silently after ten seconds, leaving the following assertion to fail.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        idle()
    }
}

/** Sets the active network, null for none; returns the one it had. */
fun setNetwork(info: android.net.NetworkInfo?): android.net.NetworkInfo? {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    return cm.activeNetworkInfo.also { shadowOf(cm).setActiveNetworkInfo(info) }
}

/** MainActivity started as Android starts it, its environment env (the stand-in web app by default). */
fun startMain(intent: Intent = Intent(app, MainActivity::class.java), env: String = WebApp.url): ActivityController<MainActivity> {
    prefs.put("current_env", env)
    // setup runs the activity through create, start and resume, and idling then runs the work
    // those steps posted.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

val MainActivity.web: ShadowWebView get() = shadowOf(mainWebView)
val MainActivity.bridge get() = web.getJavascriptInterface("android") as JavascriptHelper

/**
 * Consumes the next started intent, and gives null when none is left.
 */
fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

/**
 * Builds a minimal GET request; passing mainFrame as false marks a sub-resource such as an image.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
