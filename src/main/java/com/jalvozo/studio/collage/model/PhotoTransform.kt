/*
 * Immutable value holding a photo's zoom, x/y offset and clockwise quarter-turn count.
 */
package com.jalvozo.studio.collage.model

data class PhotoTransform(
    val zoom: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val clockwiseQuarterTurns: Int = 0
)
