// Stand-in for WeakHandler, which no registry here serves: runs the runnables it is given on its looper.
package com.badoo.mobile.util

import android.os.Handler
import android.os.Looper

class WeakHandler(looper: Looper) {
    private val handler = Handler(looper)

    fun post(runnable: Runnable) = handler.post(runnable)
}
