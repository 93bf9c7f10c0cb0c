package com.jalvozo.studio.collage.ui

/**
 * Private to this file; no range is enforced on fraction here.
 */
internal data class SaveProgress(
    val fraction: Float,
    val message: String,
)
