/*
 * Turns a subclass-supplied builder and view into a non-cancelable AlertDialog with a transparent
 * window background. It stores the dialog in alertDialog so subclass click handlers can later hide
 * it.
 */
package com.pelreto.wlmydaily.ui.dialog

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

/**
 * Abstract base class to help handle boilerplate for AlertDialogs
 */
abstract class BaseDialogHelper {

    /**
     * Stays null until create() is called.
     */
    var alertDialog: AlertDialog? = null

    abstract val alertDialogView: View

    abstract val builder: AlertDialog.Builder

    fun create(): AlertDialog {

        alertDialog = builder
            .setCancelable(false)
            .create()

        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return alertDialog!!
    }
}
