// Stand-in for the esafirm image picker, which no registry here serves: it opens the system's
// image picker, one image at a time, for a result with request code 553, and gives back the picked
// image's file path.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import com.esafirm.imagepicker.model.Image

class ImagePicker private constructor(private val activity: Activity) {
    private var title: String? = null

    fun single() = this

    fun returnMode(returnMode: ReturnMode) = this

    fun toolbarImageTitle(title: String) = apply { this.title = title }

    fun theme(theme: Int) = this

    fun start() {
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        activity.startActivityForResult(Intent.createChooser(pick, title), REQUEST_CODE)
    }

    companion object {
        private const val REQUEST_CODE = 553
        private var context: Context? = null

        @JvmStatic
        fun create(activity: Activity): ImagePicker {
            context = activity.applicationContext
            return ImagePicker(activity)
        }

        @JvmStatic
        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?) =
                requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null

        @JvmStatic
        fun getFirstImageOrNull(data: Intent?): Image? {
            val uri = data?.data ?: return null
            val path = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                context?.contentResolver?.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                        ?.use { if (it.moveToFirst()) it.getString(0) else null }
            } else {
                uri.path
            }
            return path?.let { Image(it) }
        }
    }
}
