package com.jalvozo.studio.collage.ui

import androidx.compose.ui.layout.Placeable
import com.jalvozo.studio.collage.model.PhotoTransform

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
