/*
 * Inflates the offline layout, hands it to the base builder and wires its two buttons to the
 * caller's callbacks. alertDialog is set only when create() runs. The hideIfShowing extension
 * hides a dialog only while it is on screen.
 */
package com.pelreto.wlmydaily.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.pelreto.wlmydaily.R

/**
 * Dialog helper for the Network offline dialog for boilerplate
 */
class NetworkOfflineDialogHelper(context: Context,
                                 openSettingsClick: () -> Unit,
                                 tryAgainButtonClick: () -> Unit
) : BaseDialogHelper() {


    /**
     * The builder initializer below reads this first, so the layout is inflated before init looks
     * up its buttons.
     */
    override val alertDialogView: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.view_network_offline, null)
    }

    override val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            .setView(alertDialogView)

    init {
        val tryAgainButton = alertDialogView.findViewById(R.id.tryAgainButton) as Button
        tryAgainButton.setOnClickListener {
            // Hides the dialog before the callback runs. If create() was never called, alertDialog
            // is null and nothing is hidden. Open settings, in contrast, leaves the dialog
            // showing.
            alertDialog?.hide()
            tryAgainButtonClick()
        }

        val openSettingsButton = alertDialogView.findViewById(R.id.openSettingsButton) as Button
        openSettingsButton.setOnClickListener {
            openSettingsClick()
        }
    }
}

/**
 * Uses hide(), not dismiss(), so the same dialog object can be shown again.
 */
fun AlertDialog.hideIfShowing() {
    if (isShowing) {
        hide()
    }
}
