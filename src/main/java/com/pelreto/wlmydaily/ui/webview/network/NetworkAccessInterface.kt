package com.pelreto.wlmydaily.ui.webview.network

/**
 * Interface to listen when theres a connectivity change.
 */
interface NetworkAccessInterface {
    /**
     * Handler for messages when ever is a change in connectivity.
     *
     * @param status status of the connectivity change.
     */
    fun networkConnectionChanged(status: String)
}
