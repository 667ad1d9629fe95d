// Stand-in for Fabric (crash reporting service), which no registry here serves: it starts the kits
// that it is given; nothing is sent anywhere.
package io.fabric.sdk.android

import android.content.Context
import com.crashlytics.android.Crashlytics

object Fabric {
    fun with(context: Context, vararg kits: Crashlytics) {
        kits.forEach { Crashlytics.start(it) }
    }
}
