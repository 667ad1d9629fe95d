// Stand-in for Anko commons, which no registry here serves: intentFor and selector, as the app
// calls them.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent

/** An Intent for T carrying the pairs as extras. */
inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, String?>): Intent =
        Intent(this, T::class.java).apply { params.forEach { (key, value) -> putExtra(key, value) } }

/** A dialog listing the items; a tap calls onClick with its index. */
fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
            .show()
}
