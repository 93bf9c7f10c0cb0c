package com.jalvozo.studio.collage.ui

import androidx.compose.ui.layout.Placeable
import com.jalvozo.studio.collage.model.PhotoTransform
import kotlin.math.roundToInt

/**
 * Captures one cell's position, transform, size and placeable. Each call forwards them unchanged
 * to interactivePhotoCellPlacement.
 */
class InteractivePhotoCellPlacement(
    private val x: Int,
    private val y: Int,
    private val transform: PhotoTransform,
    private val width: Int,
    private val height: Int,
    private val placeable: Placeable
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        interactivePhotoCellPlacement(x, y, transform, width, height, placeable, scope)
    }
}

/**
 * Places one photo in the cell at x, y as CollageExporter draws it: the placeable is sized before
 * the turn (odd turns swap its sides on screen), centred in the cell, moved by the offsets (fractions
 * of the cell, clamped so the photo never uncovers it) and turned about its centre. The caller clips
 * to the cell.
 */
internal fun interactivePhotoCellPlacement(
    x: Int,
    y: Int,
    transform: PhotoTransform,
    width: Int,
    height: Int,
    placeable: Placeable,
    scope: Placeable.PlacementScope
) {
    val turns = ((transform.clockwiseQuarterTurns % 4) + 4) % 4
    val drawnWidth = if (turns % 2 != 0) placeable.height else placeable.width
    val drawnHeight = if (turns % 2 != 0) placeable.width else placeable.height
    val maxOffsetX = ((drawnWidth - width) / 2f).coerceAtLeast(0f)
    val maxOffsetY = ((drawnHeight - height) / 2f).coerceAtLeast(0f)
    val offsetX = (transform.offsetX * width).coerceIn(-maxOffsetX, maxOffsetX)
    val offsetY = (transform.offsetY * height).coerceIn(-maxOffsetY, maxOffsetY)
    with(scope) {
        placeable.placeWithLayer(
            (x + width / 2f + offsetX - placeable.width / 2f).roundToInt(),
            (y + height / 2f + offsetY - placeable.height / 2f).roundToInt()
        ) {
            rotationZ = turns * 90f
        }
    }
}
