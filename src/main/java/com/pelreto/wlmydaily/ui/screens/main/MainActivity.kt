/*
 * Hosts the web client in a WebView and links it to native features: WebViewHelper loads pages and
 * runs JavaScript events, MainPresenter decides what to load and handles tokens, reminders and
 * environments, and the listener interfaces route page, network and JavaScript callbacks back
 * here. A notification click that starts the activity is stored in fields for the page to query
 * later. A click reaching a running activity is sent straight into the page as a JavaScript event.
 * Network callbacks are paired across onResume and onPause, and the token receiver is released in
 * onDestroy.
 */
package com.pelreto.wlmydaily.ui.screens.main

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Bundle
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.esafirm.imagepicker.features.ImagePicker
import com.pelreto.wlmydaily.R
import com.pelreto.wlmydaily.configuration.Environment
import com.pelreto.wlmydaily.ui.Router
import com.pelreto.wlmydaily.ui.dialog.createNetworkOfflineDialog
import com.pelreto.wlmydaily.ui.dialog.hideIfShowing
import com.pelreto.wlmydaily.ui.webview.WebViewHelper
import com.pelreto.wlmydaily.ui.webview.WebViewPageLoadingListener
import com.pelreto.wlmydaily.ui.webview.javascript.JavascriptListener
import com.pelreto.wlmydaily.ui.webview.javascript.NOTIFICATION_STATUS_CHANGED_EVENT
import com.pelreto.wlmydaily.ui.webview.javascript.pushClickedEvent
import com.pelreto.wlmydaily.ui.webview.javascript.pushObject
import com.pelreto.wlmydaily.ui.webview.javascript.reminderClickedEvent
import com.pelreto.wlmydaily.ui.webview.javascript.tokenRefreshEvent
import com.pelreto.wlmydaily.ui.webview.network.NetworkAccessCallback
import com.pelreto.wlmydaily.ui.webview.network.NetworkAccessInterface
import com.pelreto.wlmydaily.util.INTENT_TYPE
import com.pelreto.wlmydaily.util.MESSAGE_ID_KEY
import com.pelreto.wlmydaily.util.PARAMS_KEY
import com.pelreto.wlmydaily.util.PUSH_KEY
import com.pelreto.wlmydaily.util.PUSH_VALUE
import com.pelreto.wlmydaily.util.REMINDERS
import com.pelreto.wlmydaily.util.isNetworkAvailable

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.selector

import timber.log.Timber

/**
 * Activity hosting the web client in a WebView.
 */
class MainActivity : AppCompatActivity(), MainPresenter.View, WebViewPageLoadingListener,
        NetworkAccessInterface, JavascriptListener, TokenUpdateListener {

    private val mainPresenter: MainPresenter by lazy { MainPresenter(this) }

    /**
     * These pending-click fields are written only when a click arrives before the page can receive
     * events, and no code here clears them afterwards.
     */
    private var pushNotificationWasClicked = false
    private var notificationType: String? = null
    private var notificationMessageId: String? = null
    private var reminderWasClicked = false
    private var reminderParams: String? = null

    private lateinit var webViewHelper: WebViewHelper

    /**
     * Kept as a separate Lazy so onDestroy can check isInitialized without building the dialog
     * just to dismiss it; its retry action reloads and clears the failure flag.
     */
    private val networkOfflineDialogLazy = lazy {
        createNetworkOfflineDialog {
            loadCurrentEnv()
            isPageLoadFailed = false
        }
    }

    private val networkOfflineDialog: AlertDialog by networkOfflineDialogLazy

    /**
     * Set by showNetworkOfflineDialog and cleared only by the offline dialog's retry action.
     */
    internal var isPageLoadFailed = false

    private val networkAccessCallback: NetworkAccessCallback by lazy {
        NetworkAccessCallback(this)
    }

    /**
     * Created once so the same instance can be unregistered and registered again on every load.
     */
    private val tokenRefreshReceiver = TokenRefreshReceiver(this)

    private val connectivityManager: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must run before loadCurrentEnv and onResume, which use the lateinit helper.
        webViewHelper = WebViewHelper(mainWebView, this, this)
        webViewHelper.setupWebView(this)
        loadCurrentEnv()
        // Passing false stores any clicked notification in fields, because the page is not loaded
        // yet.
        handlePushNotificationClicked(intent, false)
    }

    /**
     * Called at startup and from the offline dialog's retry, so the receiver registration must
     * tolerate repeats.
     */
    internal fun loadCurrentEnv() {
        registerTokenReceiver()
        mainPresenter.loadCurrentEnvIfTokenAvailable(this, isNetworkAvailable())
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a change made in the system notification settings reaches the
        // page when the user returns.
        checkNotificationStatusChanged()

        mainWebView?.onResume()
        webViewHelper.forceCacheIfOffline(isNetworkAvailable())

        // Registration here must stay matched with removal in onPause, because ConnectivityManager
        // rejects unregistering a callback that is not registered.
        connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), networkAccessCallback)
    }

    override fun onPause() {
        super.onPause()
        mainPresenter.pause(this)

        mainWebView?.onPause()

        connectivityManager.unregisterNetworkCallback(networkAccessCallback)
    }

    private fun registerTokenReceiver() {
        val filter = IntentFilter(PUSH_VALUE)
        val lbManager = LocalBroadcastManager.getInstance(this)
        // Unregistering first keeps one registration across repeated loads; LocalBroadcastManager
        // ignores an unknown receiver.
        lbManager.unregisterReceiver(tokenRefreshReceiver)
        lbManager.registerReceiver(tokenRefreshReceiver, filter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            webViewHelper.uploadProfileImage(this, ImagePicker.getFirstImageOrNull(data))
        } else {
            // If ImagePicker declines a result with request code 553, the helper is still called,
            // but with getFirstImageOrNull(null), so it receives no image.
            if (requestCode == 553) {
                webViewHelper.uploadProfileImage(this, ImagePicker.getFirstImageOrNull(null))
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The activity is already running here, so a click becomes an immediate JavaScript event
     * instead of stored state.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handlePushNotificationClicked(intent, true)
    }

    private fun checkNotificationStatusChanged() {
        if (mainPresenter.checkNotificationStatusChanged(this)) {
            webViewHelper.evaluateJavascriptEvent(NOTIFICATION_STATUS_CHANGED_EVENT)
        }
    }

    /**
     * A PUSH_KEY value of PUSH_VALUE is read as a push with type and message id, and REMINDERS is
     * read with its params. Other values are ignored. Without PUSH_KEY, any intent carrying
     * MESSAGE_ID_KEY is still treated as a push click. A null intent does nothing.
     */
    private fun handlePushNotificationClicked(intent: Intent?, isActivityRunning: Boolean) {
        if (intent?.getStringExtra(PUSH_KEY) != null) {
            when (intent.getStringExtra(PUSH_KEY)) {
                PUSH_VALUE -> {
                    val type = intent.getStringExtra(INTENT_TYPE)
                    val messageId = intent.getStringExtra(MESSAGE_ID_KEY)

                    pushNotificationClicked(type, messageId, isActivityRunning)
                }
                REMINDERS -> reminderNotificationClicked(isActivityRunning, intent.getStringExtra(PARAMS_KEY))
            }
        } else {
            intent?.apply {
                if (getStringExtra(MESSAGE_ID_KEY) != null) {
                    val type = getStringExtra(INTENT_TYPE)
                    val messageId = getStringExtra(MESSAGE_ID_KEY)
                    pushNotificationClicked(type, messageId, isActivityRunning)
                }
            }
        }
    }

    /**
     * When goBack returns false, the default handling runs and leaves the activity.
     */
    override fun onBackPressed() {
        if (!goBack()) {
            super.onBackPressed()
        }
    }

    /**
     * Returns true only when the WebView has history and the URL contains neither sign-in nor
     * sign-up, so back on those pages falls through to the activity.
     */
    private fun goBack(): Boolean =
            if (mainWebView.canGoBack() && !(mainWebView.url.contains("sign-in") || mainWebView.url.contains("sign-up"))) {
                // Steps back two history entries.
                mainWebView.goBack()
                mainWebView.goBack()

                true
            } else {
                false
            }

    override fun loadDefaultPage() {
        webViewHelper.loadCurrentEnv(this)
    }

    /**
     * These queries let the loaded page pull the click state saved while the activity was
     * starting.
     */
    override fun handleLatestClickedReminder(): Boolean = reminderWasClicked

    override fun handleLatestClickedReminderParams() = reminderParams

    /**
     * Returns an empty string when no push was clicked, otherwise the object built by pushObject
     * from the saved type and id.
     */
    override fun handleLatestClickPushNotification(): String {
        return if (pushNotificationWasClicked) {
            pushObject(notificationType, notificationMessageId)
        } else {
            ""
        }
    }

    /**
     * Mirrors pushNotificationClicked: a running activity fires the event now, otherwise the
     * params wait for handleLatestClickedReminderParams.
     */
    private fun reminderNotificationClicked(isActivityRunning: Boolean, reminderParams: String?) {
        if (isActivityRunning) {
            webViewHelper.evaluateJavascriptEvent(reminderClickedEvent(reminderParams))
        } else {
            this.reminderWasClicked = true
            this.reminderParams = reminderParams
        }
    }

    private fun pushNotificationClicked(type: String?, messageId: String?, isActivityRunning: Boolean) {
        if (isActivityRunning) {
            webViewHelper.evaluateJavascriptEvent(pushClickedEvent(type, messageId))
        } else {
            this.pushNotificationWasClicked = true
            this.notificationType = type
            this.notificationMessageId = messageId
        }
    }

    /**
     * Hides the WebView behind the progress bar until pageLoaded or pageFailed calls
     * showLoadingView.
     */
    override fun pageStarted() {
        mainWebView?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
    }

    override fun pageLoaded() {
        showLoadingView(false)
    }

    override fun pageFailed() {
        showLoadingView(false)
    }

    /**
     * Cookies are cleared before the presenter chooses a new environment.
     */
    override fun handleHardRest() {
        webViewHelper.resetWebCookies()
        mainPresenter.chooseNewEnv()
    }

    override fun handleExternalLink(url: String) = Router.startExternalLinksActivity(this, url)

    override fun handleBrowserlLink(url: String) = Router.startExternalBrowser(this, url)

    /**
     * The lambda is called by the presenter on failure and shows a long toast.
     */
    override fun handleReminders(reminders: String) {
        mainPresenter.handleReminders(this, reminders) {
            Toast.makeText(this@MainActivity, getString(R.string.failed_during_reminder_setup_text),
                    Toast.LENGTH_LONG).show()
        }
    }

    override fun handleRemindersWithParams(reminders: String) {
        mainPresenter.handleRemindersWithParams(this, reminders) {
            Toast.makeText(this@MainActivity, getString(R.string.failed_during_reminder_setup_text),
                    Toast.LENGTH_LONG).show()
        }
    }

    override fun handleCalendarEvent(eventJson: String) {
        // A null parse result means no calendar screen is opened.
        mainPresenter.parseCalendarEventModel(eventJson)?.let {
            Router.startCalendarEventActivity(this, it.event)
        }
    }

    override fun handleLinkShare(link: String) = Router.shareLink(this, link)

    override fun handleUserStatusUpdate(status: String) {
        mainPresenter.handleUserStatusUpdate(this, status)
    }

    override fun networkConnectionChanged(status: String) {
        webViewHelper.updateNetworkConnectionStatus(status)
    }

    override fun tokenRefreshed(token: String) {
        mainPresenter.tokenRefreshed(this, token, isNetworkAvailable())
    }

    /**
     * The token is wrapped by tokenRefreshEvent before it is run in the page.
     */
    override fun evaluateJavascriptEvent(token: String) =
            webViewHelper.evaluateJavascriptEvent(tokenRefreshEvent(token))

    override fun handleGetDeviceToken() = mainPresenter.handleGetDeviceToken(this)

    override fun handleIsNotificationsAllowed() = NotificationManagerCompat.from(this).areNotificationsEnabled()

    override fun handleTurnOnNotifications() = Router.openNotificationSettings(this)

    override fun handleOpenLocation(address: String) = Router.openLocationOnMap(this, address)

    override fun onDestroy() {
        mainPresenter.clear()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenRefreshReceiver)
        // Dismissing only an initialized dialog avoids creating one during teardown.
        if (networkOfflineDialogLazy.isInitialized()) networkOfflineDialog.dismiss()

        super.onDestroy()
    }

    /**
     * Both callers pass false, so !isLoading is true and the views always swap. For example,
     * pageFailed gives !false = true, which shows the WebView and hides the offline dialog. With
     * true, the swap happens only when isPageLoadFailed is false.
     */
    private fun showLoadingView(isLoading: Boolean) {
        Timber.i("showLoadingView  $isLoading")
        if (!isLoading || !isPageLoadFailed) {
            mainWebView?.visibility = View.VISIBLE
            progressBar?.visibility = View.GONE

            networkOfflineDialog.hideIfShowing()
        }
    }

    /**
     * The flag records the failure; the dialog's retry action reloads and resets it.
     */
    override fun showNetworkOfflineDialog() {
        isPageLoadFailed = true
        networkOfflineDialog.show()
    }

    /**
     * The chosen index i selects environments[i], so environmentsName must list names in the same
     * order as environments. The page reloads after the presenter applies the choice.
     */
    override fun showEnvPicker(environments: Array<Environment>, environmentsName: ArrayList<String>) {
        this.selector("Choose env", environmentsName) { _, i ->
            mainPresenter.setupNewEnv(this@MainActivity, environments[i])
            webViewHelper.reloadPage(this@MainActivity)
        }
    }
}
