/*
 * Sets up crash reporting when the app process starts, then routes Timber logging into it.
 * fabric() must run before timber(), because the planted debug tree calls Crashlytics on every
 * log. The stetho() and webview() steps run in between.
 */
package com.pelreto.wlmydaily

import android.annotation.SuppressLint
import android.app.Application

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore

import io.fabric.sdk.android.Fabric

import timber.log.Timber

class BibleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        fabric()
        webview()
        stetho()
        timber()
    }

    private fun fabric() {
        // Passing disabled(false) keeps crash reporting switched on, with no build condition here.
        Fabric.with(this,
                Crashlytics.Builder().core(CrashlyticsCore.Builder().disabled(false).build()).build())
    }

    private fun timber() {
        Timber.plant(object : Timber.DebugTree() {
            @SuppressLint("DefaultLocale")
            override fun createStackElementTag(element: StackTraceElement): String? =
                    with(element) {
                        String.format("@@ %s.%s:%d thread[%s]", super.createStackElementTag(element), methodName, lineNumber, Thread.currentThread().name)

                    }


            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                // An empty message is sent as "_", so the message key and log line never get an
                // empty string.
                val msg = if (message.isEmpty()) "_" else message
                // These keys are overwritten on each call, so a crash report keeps only the latest
                // tag and message.
                Crashlytics.setString("tag", tag)
                Crashlytics.setString("message", msg)
                // When a throwable is given, only the exception is recorded, and the message
                // reaches Crashlytics only through the key above.
                if (t == null)
                    Crashlytics.log(priority, tag, msg)
                else
                    Crashlytics.logException(t)
            }
        }, object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                return
            }
        })
    }

    private fun stetho() {
    }

    private fun webview() {
    }


}
