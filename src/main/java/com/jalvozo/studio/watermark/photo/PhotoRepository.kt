/*
 * Imports a picked photo by copying it into a private file, then reading its bounds and EXIF
 * orientation from the copy and decoding a downscaled, upright preview. import runs these steps in
 * order and returns an ImportedPhoto; any failure deletes the copy and rethrows. orient is shared
 * and only rotates or mirrors.
 */
package com.jalvozo.studio.watermark.photo

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID

/**
 * Copies picked photos into [directory] and reads what the tools need from them: the displayed
 * (EXIF-oriented) size, the EXIF orientation and an upright preview whose long edge is at most
 * [PREVIEW_EDGE].
 */
class PhotoRepository(private val directory: File) {
    fun import(resolver: ContentResolver, uri: Uri): ImportedPhoto {
        directory.mkdirs()
        // A random name keeps one import from overwriting another.
        val file = File(directory, "${UUID.randomUUID()}.img")
        try {
            val input = resolver.openInputStream(uri) ?: error("无法读取这张照片。")
            input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            // Zero bounds mean BitmapFactory could not read the copy as an image.
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取这张照片。" }
            // Any value outside the eight EXIF orientations is treated as normal.
            val orientation = ExifInterface(file.path)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                .takeIf { it in 1..8 } ?: ExifInterface.ORIENTATION_NORMAL
            var sample = 1
            // Doubles the sample while halving still leaves the long edge at PREVIEW_EDGE or more.
            // A 6000 × 4000 photo stops at 2, decodes at about 3000 × 2000, and the scale step
            // then brings it to 2048 × 1365.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PREVIEW_EDGE) sample *= 2
            val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: error("无法读取这张照片。")
            // A scale of 1 or more means the decoded image already fits, so no scaled copy is
            // made.
            val scale = PREVIEW_EDGE.toFloat() / maxOf(decoded.width, decoded.height)
            val reduced = if (scale >= 1f) decoded else Bitmap.createScaledBitmap(
                decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true,
            ).also { decoded.recycle() }
            val preview = orient(reduced, orientation)
            // orient returns its input when nothing changes, so the intermediate bitmap is freed
            // only if a new one was made.
            if (preview !== reduced) reduced.recycle()
            // EXIF values 5 to 8 include a quarter turn, so the width and height are swapped to
            // the upright size.
            val turned = orientation >= ExifInterface.ORIENTATION_TRANSPOSE
            return ImportedPhoto(
                file = file,
                name = displayName(resolver, uri),
                width = if (turned) bounds.outHeight else bounds.outWidth,
                height = if (turned) bounds.outWidth else bounds.outHeight,
                preview = preview,
                orientation = orientation,
            )
        } catch (error: Throwable) {
            // Removes the partial copy on any failure, so the directory holds only completed
            // imports.
            file.delete()
            throw error
        }
    }

    /**
     * Falls back to the uri's last path segment, then to a fixed label, when the query fails or
     * finds nothing.
     */
    private fun displayName(resolver: ContentResolver, uri: Uri): String =
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "照片"

    companion object {
        const val PREVIEW_EDGE = 2048

        /**
         * Turns or mirrors [bitmap] upright for an EXIF [orientation]; the inverse of the
         * exporters' sourcePoint. Returns [bitmap] itself when there is nothing to do and never
         * recycles it.
         */
        fun orient(bitmap: Bitmap, orientation: Int): Bitmap {
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
                else -> return bitmap
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
    }
}
