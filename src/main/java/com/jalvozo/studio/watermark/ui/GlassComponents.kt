/*
 * Provides the glass-styled building blocks for the watermark screens, plus a few small vector
 * drawings. StudioBackdrop, GlassPanel and GlassButton pass their arguments on to the shared
 * StudioBackground, studioGlass and StudioAction. StudioIcon and DemoSignature draw fixed paths on
 * a design grid that is scaled to whatever size the canvas gets. Checkerboard draws a tiled
 * pattern behind its content. Nothing holds state, and each recomposition redraws from the
 * arguments alone.
 */
package com.jalvozo.studio.watermark.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jalvozo.studio.ui.StudioAction
import com.jalvozo.studio.ui.StudioBackground
import com.jalvozo.studio.ui.StudioPalette
import com.jalvozo.studio.ui.studioGlass
import com.jalvozo.studio.watermark.ui.theme.softWhite
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun StudioBackdrop() {
    StudioBackground()
}

@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    bright: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The bright flag goes straight to studioGlass, which supplies the panel's look, and the
    // caller's modifier comes earlier in the chain.
    Column(modifier = modifier.studioGlass(bright), content = content)
}

@Composable
fun GlassButton(
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    icon: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The button's appearance and click handling come entirely from StudioAction, which receives
    // the label, primary, enabled, modifier and onClick values as given.
    StudioAction(label = label, primary = primary, enabled = enabled, modifier = modifier, onClick = onClick)
}

@Composable
fun StudioIcon(name: String, modifier: Modifier = Modifier, tint: Color = StudioPalette.ink) {
    // A size set earlier in the caller's modifier takes precedence over this 22dp default.
    Canvas(modifier.size(22.dp)) {
        // Icon coordinates are on a 24x24 grid, scaled to the canvas size.
        val scaleX = size.width / 24f
        // On the default 22dp canvas, each grid unit is 22/24 of a dp, so the point 12,12 lands at
        // the centre.
        val scaleY = size.height / 24f
        fun DrawScope.line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(tint, Offset(x1, y1), Offset(x2, y2), strokeWidth = 1.65f)
        }
        // Takes flat x,y pairs: the first pair starts the path and each later pair adds a segment,
        // so it expects an even count of at least two values.
        fun DrawScope.polyline(vararg points: Float) {
            val path = Path().apply {
                moveTo(points[0], points[1])
                for (index in 2 until points.size step 2) lineTo(points[index], points[index + 1])
            }
            drawPath(path, tint, style = Stroke(1.65f))
        }
        // Pivoting at zero maps grid point 0,0 to the top-left corner, and the 1.65 stroke widths
        // are in grid units, so they scale along with the shapes.
        scale(scaleX, scaleY, pivot = Offset.Zero) {
            val stroke = Stroke(1.65f)
            // Unknown names fall through to a plain circle of radius 8 rather than failing. For
            // settings, eight spokes run at 45° steps from radius 7 to 10; index 2 gives angle
            // PI/2 and a line from 12,19 to 12,22.
            when (name) {
                "pen" -> { polyline(5f,16f,16f,5f,20f,9f,9f,20f,4f,21f,5f,16f); line(13f,8f,17f,12f) }
                "back" -> polyline(15f,4f,7f,12f,15f,20f)
                "home" -> { polyline(3f,11f,12f,3f,21f,11f); polyline(5f,10f,5f,21f,10f,21f,10f,15f,14f,15f,14f,21f,19f,21f,19f,10f) }
                "plus" -> { line(12f,4f,12f,20f); line(4f,12f,20f,12f) }
                "save" -> { line(12f,3f,12f,15f); polyline(7f,10f,12f,15f,17f,10f); polyline(4f,15f,4f,21f,20f,21f,20f,15f) }
                "undo" -> { polyline(8f,4f,3f,9f,8f,14f); polyline(3f,9f,14f,9f,19f,12f,19f,17f,15f,20f,9f,20f) }
                "arrow" -> polyline(9f,5f,16f,12f,9f,19f)
                "clear" -> { line(4f,6f,20f,6f); polyline(8f,6f,8f,3f,16f,3f,16f,6f); polyline(6f,6f,7f,21f,17f,21f,18f,6f); line(10f,10f,10f,17f); line(14f,10f,14f,17f) }
                "photo" -> { drawRoundRect(tint, Offset(3f,4f), Size(18f,16f), CornerRadius(2f), style = stroke); polyline(4f,17f,9f,11f,13f,15f,17f,10f,20f,14f); drawCircle(tint, 1.5f, Offset(8f,8f)) }
                "share" -> { line(7f,11f,17f,5f); line(7f,13f,17f,19f); drawCircle(tint, 2.7f, Offset(5f,12f), style = stroke); drawCircle(tint, 2.7f, Offset(19f,4f), style = stroke); drawCircle(tint, 2.7f, Offset(19f,20f), style = stroke) }
                "settings" -> { drawCircle(tint, 7f, Offset(12f,12f), style = stroke); drawCircle(tint, 2.5f, Offset(12f,12f), style = stroke); repeat(8) { index -> val angle = index * PI / 4; line((12 + cos(angle) * 7).toFloat(), (12 + sin(angle) * 7).toFloat(), (12 + cos(angle) * 10).toFloat(), (12 + sin(angle) * 10).toFloat()) } }
                else -> drawCircle(tint, 8f, Offset(12f,12f), style = stroke)
            }
        }
    }
}

@Composable
fun DemoSignature(modifier: Modifier = Modifier, color: Color = softWhite) {
    Canvas(modifier.semantics { contentDescription = "\u7ec0\u8f70\u7de5\u93b5\u5b2a\u5553\u7edb\u60e7\u6095 Lin" }) {
        // The path is drawn on a 160 by 70 grid, and x and y scale separately, so a box with
        // another aspect ratio stretches the signature. The canvas gets its size only from the
        // modifier, so with no size the scale factors are zero and nothing shows.
        scale(size.width / 160f, size.height / 70f, pivot = Offset.Zero) {
            val path = Path().apply {
                moveTo(32f,62f); cubicTo(42f,40f,61f,7f,65f,5f); cubicTo(68f,2f,40f,56f,16f,60f); cubicTo(1f,64f,20f,48f,48f,43f); cubicTo(70f,39f,89f,30f,93f,30f); cubicTo(86f,44f,84f,53f,94f,45f); cubicTo(108f,29f,105f,32f,103f,45f); cubicTo(117f,26f,120f,31f,115f,43f); cubicTo(127f,29f,130f,34f,128f,42f); cubicTo(124f,49f,140f,43f,154f,39f)
            }
            drawPath(path, color, style = Stroke(2f, cap = StrokeCap.Round))
            // A separate dot at 96,23, above the stroke, in the same color.
            drawCircle(color, 1.5f, Offset(96f, 23f))
        }
    }
}

@Composable
fun Checkerboard(modifier: Modifier = Modifier, dark: Boolean = false, content: @Composable BoxScope.() -> Unit) {
    // The base fill is painted first, and the clip rounds both the fill and the squares to 12dp
    // corners.
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(if (dark) Color(0xFF74818C) else Color(0xFFBFC9CF))) {
        // matchParentSize lets the content alone set the box's size while the pattern fills it.
        Canvas(Modifier.matchParentSize()) {
            val cell = 10.dp.toPx()
            val rows = (size.height / cell).toInt()
            // Example with a 10px cell: a height of 105px gives rows 10, and the inclusive 0..rows
            // loop draws 11 rows, covering the last partial strip; the overflow is clipped by the
            // box.
            val columns = (size.width / cell).toInt()
            // Only cells whose row plus column is even get a translucent white square, so squares
            // alternate with the base color.
            for (row in 0..rows) for (column in 0..columns) if ((row + column) % 2 == 0) {
                drawRect(Color.White.copy(alpha = if (dark) .12f else .25f), Offset(column * cell, row * cell), Size(cell, cell))
            }
        }
        // The content is emitted after the canvas, so it draws on top of the pattern.
        content()
    }
}
