/*
 * Holds the photo editing screen's immutable state: the imported photo, its settings and preview,
 * the busy and rendering flags, any error and the saved result.
 */
package com.jalvozo.studio.photoedit

import android.graphics.Bitmap
import com.jalvozo.studio.photoedit.editing.EditSettings
import com.jalvozo.studio.watermark.photo.ImportedPhoto
import com.jalvozo.studio.watermark.photo.SavedPhoto

data class EditState(
    val photo: ImportedPhoto? = null,
    val settings: EditSettings = EditSettings(),
    val preview: Bitmap? = null,
    val busy: Boolean = false,
    val rendering: Boolean = false,
    val error: String? = null,
    val saved: SavedPhoto? = null,
)
