/*
 * Relative watermark placement: the centre as fractions of photo width and height, and the width
 * as a fraction of photo width.
 */
package com.jalvozo.studio.watermark.photo

data class WatermarkPose(
    val x: Float = 0.88f,
    val y: Float = 0.88f,
    val width: Float = 0.18f
)
