package com.jalvozo.studio

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.jalvozo.studio.ui.StudioPalette

@Composable
private fun ToolPattern(kind: String, modifier: Modifier, pressed: Boolean) {
    // Press state eases between 0.65 and 1 over 180 ms, so ink alpha runs from about 0.27 at rest
    // to 0.42 when pressed.
    val emphasis by animateFloatAsState(
        targetValue = if (pressed) 1f else 0.65f,
        animationSpec = tween(180),
        label = "pattern response",
    )
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val ink = StudioPalette.accent.copy(alpha = emphasis * .42f)
        val stroke = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round)
        // Any unmatched kind draws the four-circle pattern.
        when (kind) {
            "01" -> {
                repeat(4) { i ->
                    val y = h * (0.38f + i * .13f)
                    val path = Path().apply {
                        moveTo(w * .05f, y)
                        cubicTo(w * .35f, h * (-.12f + i * .15f), w * .5f, h * (.88f + i * .03f), w * .98f, h * (.2f + i * .15f))
                    }
                    drawPath(path, ink, style = stroke)
                }
                drawCircle(ink, w * .1f, Offset(w * .78f, h * .15f), style = stroke)
            }
            "02" -> {
                val gap = w * .08f
                val cell = w * .38f
                // Three gaps plus two cells span 0.08*3 + 0.38*2 = 1.0 of the width. Rows are
                // placed by width too, so the grid fits the height only on a square canvas.
                listOf(Offset(gap, gap), Offset(cell + gap*2, gap), Offset(gap, cell + gap*2), Offset(cell + gap*2, cell + gap*2)).forEachIndexed { index, origin ->
                    val offset = ink.copy(alpha = ink.alpha * (.5f + index * .15f))
                    drawRoundRect(offset, origin, Size(cell, if (index == 1) cell * .72f else cell), CornerRadius(w * .06f), style = stroke)
                }
            }
            "03" -> {
                val path = Path().apply {
                    moveTo(w * .12f, h * .77f)
                    cubicTo(w * .85f, -h * .12f, w * .7f, h * .08f, w * .25f, h * .78f)
                    cubicTo(w * .10f, h * .98f, w * .42f, h * .35f, w * .55f, h * .54f)
                    cubicTo(w * .70f, h * .85f, w * .72f, h * .26f, w * .83f, h * .48f)
                    lineTo(w * .96f, h * .41f)
                }
                drawPath(path, ink, style = stroke)
                drawLine(ink, Offset(w * .16f, h * .94f), Offset(w * .90f, h * .74f), strokeWidth = 1.dp.toPx())
            }
            else -> {
                listOf(0xFF5B8584L, 0xFF98ABA1L, 0xFFC8B9A0L, 0xFF7C929CL).forEachIndexed { index, argb ->
                    val center = Offset(w * (.28f + (index % 2) * .40f), h * (.25f + (index / 2) * .40f))
                    val tone = Color(argb)
                    drawCircle(tone.copy(alpha = emphasis * .38f), w * .23f, center)
                    drawCircle(ink, w * .23f, center, style = stroke)
                }
            }
        }
    }
}
