/*
 * Draws a square logo on a Canvas: a dark rounded background with a faint highlight curve, then
 * four coloured tiles that slide into place and fade in as tileProgress rises from 0 to 1. Each
 * tile starts its animation a little later than the one before, so the tiles arrive one after
 * another rather than all together.
 */
package com.jalvozo.studio.collage.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath

/**
 * Each entry gives left, top, right and bottom on the 108-unit grid, a colour, and the x and y
 * offsets the tile is shifted by before its animation begins.
 */
private val brandTiles = listOf(
    Tile(31f, 31f, 53f, 53f, Color(0xfff3f6f8), -10f, -9f),
    Tile(57f, 31f, 77f, 63f, Color(0xffc4dfef), 10f, -9f),
    Tile(31f, 57f, 53f, 77f, Color(0xff71818f), -10f, 9f),
    Tile(57f, 67f, 77f, 77f, Color(0xff5e7280), 10f, 9f),
)

@Composable
fun BrandMark(
    modifier: Modifier = Modifier,
    tileProgress: Float = 1f,
) {
    Canvas(modifier.aspectRatio(1f)) {
        // Tile geometry is expressed on a 108-unit grid scaled to the canvas width.
        val unit = size.width / 108f
        val shape = Path().apply {
            addRoundRect(
                RoundRect(
                    left = 0f,
                    top = 0f,
                    right = size.width,
                    bottom = size.height,
                    cornerRadius = CornerRadius(24f * unit),
                ),
            )
        }
        // Only the background and highlight are clipped to the rounded shape, because the tiles
        // are drawn after this block.
        clipPath(shape) {
            drawRect(Color(0xff293644))
            drawPath(
                Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, 0f)
                    lineTo(size.width, 42f * unit)
                    // The curve runs from the right edge back to the left edge, and close() joins
                    // it to the top-left corner, giving a light sheen over the upper part.
                    cubicTo(76f * unit, 34f * unit, 35f * unit, 53f * unit, 0f, 67f * unit)
                    close()
                },
                Color.White.copy(alpha = 0.07f),
            )
        }
        brandTiles.forEachIndexed { index, tile ->
            // Staggered per-tile progress, eased with smoothstep.
            val raw = ((tileProgress - (index * 0.12f)) / 0.64f).coerceIn(0f, 1f)
            val eased = raw * raw * (3f - (2f * raw))
            val inverse = 1f - eased
            // At eased 0 the first tile sits 10 units left and 9 units up, at (21, 22). The offset
            // shrinks to zero as eased reaches 1.
            val left = (tile.left + tile.startOffsetX * inverse) * unit
            val top = (tile.top + tile.startOffsetY * inverse) * unit
            drawRoundRect(
                color = tile.color,
                topLeft = Offset(left, top),
                size = Size((tile.right - tile.left) * unit, (tile.bottom - tile.top) * unit),
                cornerRadius = CornerRadius(4f * unit),
                alpha = eased,
            )
        }
    }
}
