/*
 * Holds four crop edges, defaulting to 0 and 1 on both axes.
 */
package com.jalvozo.studio.watermark.signature

data class ExtractionCrop(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f
)
