/*
 * Decodes a bundled raw resource into a mutable bitmap with ARGB_8888 pixels.
 */
package com.jalvozo.studio.watermark.photo

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.jalvozo.studio.R

fun decodeDemoPhoto(resources: Resources): Bitmap {
    val bytes = resources.openRawResource(R.drawable.demo_landscape).use { it.readBytes() }
    val options = BitmapFactory.Options().apply {
        inScaled = false
        inMutable = true
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    // decodeByteArray returns null when the bytes cannot be decoded, so requireNotNull turns that
    // into an IllegalArgumentException.
    return requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options))
}
