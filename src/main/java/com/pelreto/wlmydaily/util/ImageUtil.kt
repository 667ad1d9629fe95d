/*
 * Shrinks a picture given as a URI string so it fits within 612 by 816 pixels, then writes it as a
 * JPEG and returns the new file's path. compressImage resolves the URI to a file path with
 * getRealPathFromURI and reads only the bounds. It picks target dimensions that keep the aspect
 * ratio, decodes with a sample size from calculateInSampleSize, and scales onto an exact-size
 * canvas. It then applies the EXIF rotation and writes to a timestamped name from getFilename.
 * Empty input is returned as is; memory errors, EXIF read errors, an unopenable output file or a
 * failed decode yield an empty string.
 */
package com.pelreto.wlmydaily.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import com.pelreto.wlmydaily.R

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.roundToInt

import timber.log.Timber

/**
 * Folder, relative to the external storage root, that receives the compressed JPEGs.
 */
private const val TEMP_FOLDER_PATH = "bttb/images"

object ImageUtil {

    fun compressImage(context: Context, imageUri: String): String {
        if (imageUri.isEmpty()) {
            return imageUri
        }

        val filePath = getRealPathFromURI(context, imageUri)
        // The target ratio 612/816 = 0.75, a 3:4 portrait, decides the branches below.
        val maxWidth = 612f
        val maxHeight = 816f
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        // With inJustDecodeBounds set, this only fills options.outWidth and outHeight; the
        // returned bitmap is null and is replaced below.
        var scaledBitmap = BitmapFactory.decodeFile(filePath, options)

        var actualHeight = options.outHeight
        var actualWidth = options.outWidth
        var imgRatio = actualWidth.toFloat() / actualHeight
        val maxRatio = maxWidth / maxHeight

        // Images already within both limits keep their size, and the sample size and scale ratios
        // below then come out as 1.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {

            // Taller than 3:4, e.g. 1000x2000 (ratio 0.5): imgRatio becomes 816/2000 = 0.408,
            // giving 408x816.
            if (imgRatio < maxRatio) { //adjust width according to maxHeight
                imgRatio = maxHeight / actualHeight.toFloat()
                actualWidth = (imgRatio * actualWidth).toInt()
                actualHeight = maxHeight.toInt()
            } else if (imgRatio > maxRatio) { // adjust height according to maxWidth
                imgRatio = maxWidth / actualWidth.toFloat()
                actualHeight = (imgRatio * actualHeight).toInt()
                actualWidth = maxWidth.toInt()
            } else {
                actualHeight = maxHeight.toInt()
                actualWidth = maxWidth.toInt()
            }
        }

        options.apply {
            // Uses the original bounds still held in options; 3000x4000 to 612x816 gives 5.
            inSampleSize = calculateInSampleSize(this, actualWidth, actualHeight)
            inJustDecodeBounds = false
            inPurgeable = true
            inInputShareable = true
            inTempStorage = ByteArray(16 * 1024)
        }

        // An OutOfMemoryError shows a toast, and a null bitmap from either path ends the method
        // with an empty string.
        scaledBitmap = try {
            BitmapFactory.decodeFile(filePath, options)
        } catch (exception: OutOfMemoryError) {
            Toast.makeText(context, context.resources.getString(R.string.memory_full), Toast.LENGTH_SHORT).show()
            exception.printStackTrace()
            null
        } ?: return ""

        // Blank bitmap of exactly the computed size, so the output size does not depend on the
        // size the sampled decode produced.
        val scaledBitmapAux = try {
            Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            Toast.makeText(context, context.resources.getString(R.string.memory_full), Toast.LENGTH_SHORT).show()
            exception.printStackTrace()
            return ""
        }

        // After the full decode, outWidth and outHeight hold the decoded size, so these ratios
        // stretch the sampled bitmap to the target size.
        val ratioX = actualWidth / options.outWidth.toFloat()
        val ratioY = actualHeight / options.outHeight.toFloat()
        val middleX = actualWidth / 2.0f
        val middleY = actualHeight / 2.0f

        val scaleMatrix = Matrix()
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

        val canvas = scaledBitmapAux?.let { Canvas(it) }
        canvas?.setMatrix(scaleMatrix)
        // Drawing the bitmap centred under a scale about the centre makes it fill the whole
        // target.
        canvas?.drawBitmap(scaledBitmap, middleX - scaledBitmap.width / 2, middleY - scaledBitmap.height / 2, Paint(Paint.FILTER_BITMAP_FLAG))

        var rotatedBitmap = scaledBitmapAux
        try {
            // Orientation is read from the source file, since the decoded bitmap carries no EXIF
            // data.
            val exif = ExifInterface(filePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            Timber.d("Exif: $orientation")
            val matrix = Matrix()
            // Only the three rotation values change the matrix; any other orientation, mirrored
            // ones included, leaves it identity.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    matrix.postRotate(90f)
                    Timber.d("Exif: $orientation")
                }

                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    matrix.postRotate(180f)
                    Timber.d("Exif: $orientation")
                }

                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    matrix.postRotate(270f)
                    Timber.d("Exif: $orientation")
                }
            }
            // A 90 or 270 degree rotation swaps the sides, e.g. 612x816 becomes 816x612.
            rotatedBitmap = Bitmap.createBitmap(scaledBitmapAux!!, 0, 0, scaledBitmapAux.width, scaledBitmapAux.height,
                    matrix, true)
        } catch (e: IOException) {
            Toast.makeText(context, context.resources.getString(R.string.memory_full), Toast.LENGTH_SHORT).show()
            e.printStackTrace()
            return ""
        }

        val imageFilename = getFilename()
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(imageFilename)
            // Quality 80; the finally block closes the stream whether or not opening and writing
            // succeed.
            rotatedBitmap?.compress(Bitmap.CompressFormat.JPEG, 80, out)
        } catch (e: FileNotFoundException) {
            Toast.makeText(context, context.resources.getString(R.string.memory_full), Toast.LENGTH_SHORT).show()
            e.printStackTrace()
            return ""
        } finally {
            out?.close()
        }
        return imageFilename
    }

    /**
     * Prefers the MediaStore DATA column of the first row, falling back to the URI's own path and
     * then to an empty string when there is no cursor, column, row or value.
     */
    private fun getRealPathFromURI(context: Context, contentURI: String): String {
        //will return a filePath
        val contentUri = Uri.parse(contentURI)
        val cursor = context.contentResolver.query(contentUri, null, null, null, null)
        return contentUri.let {
            if (cursor == null) {
                it.path ?: ""
            } else {
                // use closes the cursor even when reading throws.
                cursor.use { c ->
                    val index = c.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                    (if (c.moveToFirst() && index >= 0) c.getString(index) else null) ?: it.path ?: ""
                }
            }
        }
    }

    /**
     * Example: 3000x4000 with a 612x816 request gives height and width ratios round(4.90) = 5, so
     * 5; 12,000,000 / 25 = 480,000 is under the cap of 998,784, so 5 is returned.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            val heightRatio = (height.toFloat() / reqHeight).roundToInt()
            val widthRatio = (width.toFloat() / reqWidth).roundToInt()

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
        }

        // This offers some additional logic in case the image has a strange
        // aspect ratio. For example, a panorama may have a much larger
        // width than height. In these cases the total pixels might still
        // end up being too large to fit into memory. So we should get
        // 2x the number of pixels we need, this additional padding is just in case.
        val totalPixels = (width * height).toFloat()
        val totalReqPixelsCap = (reqWidth * reqHeight).toFloat() * 2

        // Raises the sample size until the sampled pixel count is at most twice the requested
        // area, which bounds memory for extreme aspect ratios.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++
        }

        return inSampleSize
    }

    /**
     * Creates the folder when missing but not the file itself.
     */
    private fun getFilename(): String {
        val file = Environment.getExternalStorageDirectory()
        val mediaStorageDir = File(file.path, TEMP_FOLDER_PATH)
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs()
        }
        // Names come from the current time in milliseconds, so they sort by creation time.
        return mediaStorageDir.absolutePath + "/" + System.currentTimeMillis() + ".jpg"
    }
}
