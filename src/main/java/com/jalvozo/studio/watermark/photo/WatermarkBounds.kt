/*
 * Holds a watermark's centred rectangle in photo pixels and tests whether a point, optionally
 * padded, falls inside it.
 */
package com.jalvozo.studio.watermark.photo

import kotlin.math.abs

data class WatermarkBounds(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val halfX: Float,
    val halfY: Float
) {
    fun contains(px: Float, py: Float, padding: Float = 0f): Boolean =
        abs(px - x) <= width / 2f + padding && abs(py - y) <= height / 2f + padding
}
