package com.pelreto.wlmydaily.ui.screens.main

import android.app.AlertDialog
import android.content.Context

import com.pelreto.wlmydaily.ui.Router
import com.pelreto.wlmydaily.ui.dialog.NetworkOfflineDialogHelper

internal class MainActivityNetworkOfflineDialogClosure2(val activity: MainActivity) : () -> AlertDialog {
    override fun invoke(): AlertDialog {
        with(activity) {
            return NetworkOfflineDialogHelper(this as Context, { Router.openWiFiSettings(this) }, MainActivityNetworkOfflineDialogClosure2x1(this@MainActivityNetworkOfflineDialogClosure2)).create()
        }
    }
}
