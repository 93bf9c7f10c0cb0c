package com.jalvozo.studio.watermark.photo

/**
 * The single-photo watermark screen: the imported photo, the busy flag shared by import and
 * export, the export's progress text, a message to show, and the last share or album result.
 */
data class PhotoState(
    val photo: ImportedPhoto? = null,
    val busy: Boolean = false,
    val progress: String? = null,
    val message: String? = null,
    val share: SharePhoto? = null,
    val saved: SavedPhoto? = null,
)
