/*
 * Pairs each export format with its file extension, MIME type and Bitmap compression codec.
 */
package com.jalvozo.studio.watermark.photo

import android.graphics.Bitmap

enum class PhotoFormat(
    val extension: String,
    val mime: String,
    val compression: Bitmap.CompressFormat
) {
    JPG("jpg", "image/jpeg", Bitmap.CompressFormat.JPEG),
    PNG("png", "image/png", Bitmap.CompressFormat.PNG)
}
