package com.pelreto.wlmydaily.ui.screens.main

internal class MainActivityNetworkOfflineDialogClosure2x1(val closure: MainActivityNetworkOfflineDialogClosure2) : () -> Unit {
    override fun invoke() {
        with(closure.activity) {
            loadCurrentEnv()
            isPageLoadFailed = false
        }
    }
}
