/*
 * Bundles an imported photo's file, display name, pixel size, preview bitmap and orientation
 * value.
 */
package com.jalvozo.studio.watermark.photo

import android.graphics.Bitmap
import java.io.File

data class ImportedPhoto(
    val file: File,
    val name: String,
    val width: Int,
    val height: Int,
    val preview: Bitmap,
    val orientation: Int,
)
