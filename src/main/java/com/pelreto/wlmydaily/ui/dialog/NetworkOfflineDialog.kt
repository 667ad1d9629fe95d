package com.pelreto.wlmydaily.ui.dialog

import android.app.AlertDialog
import android.content.Context
import com.pelreto.wlmydaily.ui.Router

/**
 * Builds the network offline dialog: its settings button opens the Wi-Fi settings.
 */
fun Context.createNetworkOfflineDialog(tryAgainButtonClick: () -> Unit): AlertDialog =
        NetworkOfflineDialogHelper(this, { Router.openWiFiSettings(this) }, tryAgainButtonClick).create()
