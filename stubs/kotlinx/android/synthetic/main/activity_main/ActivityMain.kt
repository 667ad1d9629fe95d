// Stand-in for the accessors that the Kotlin Android Extensions compiler plugin made for the
// activity_main layout (no Kotlin 2 release has the plugin): each looks its view up by its id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.webkit.WebView
import android.widget.ProgressBar
import com.pelreto.wlmydaily.R

val Activity.mainWebView: WebView
    get() = findViewById(R.id.mainWebView)

val Activity.progressBar: ProgressBar
    get() = findViewById(R.id.progressBar)
