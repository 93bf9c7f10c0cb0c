package com.jalvozo.studio.collage.ui

/**
 * No range is enforced on fraction here.
 */
internal data class SaveProgress(
    val fraction: Float,
    val message: String,
)
