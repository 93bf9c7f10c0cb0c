package com.jalvozo.studio

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvozo.studio.ui.StudioPalette
import com.jalvozo.studio.ui.studioGlass

// A tappable glass tile that scales down while pressed and shows a number, a title and a subtitle.
@Composable
private fun HomeTool(number: String, title: String, subtitle: String, modifier: Modifier, onClick: () -> Unit) {
    // The same remembered source feeds both the pressed-state read and clickable, so the scale
    // follows real touches. With indication set to null, the scale is the only press feedback.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        if (pressed) 0.965f else 1f,
        spring(dampingRatio = 0.8f, stiffness = 550f),
        label = "tool press",
    )

    Box(
        modifier
            .graphicsLayer {
                // The layer scale is applied before studioGlass, so the glass shrinks with the
                // content. Layout size stays the same, so neighbouring tiles don't move. At 0.965,
                // a 160dp tile draws at about 154dp.
                scaleX = scale
                scaleY = scale
            }
            .studioGlass()
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // ToolPattern is emitted first, so the text column paints over it.
        ToolPattern(
            number,
            Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp)
                .size(80.dp),
            pressed = pressed,
        )
        // SpaceBetween pins the number to the top and the title block to the bottom.
        Column(
            Modifier
                .fillMaxSize()
                .padding(14.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                number,
                color = StudioPalette.accent,
                style = MaterialTheme.typography.labelMedium,
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Two lines at an 18sp line height keep the subtitle to at most 36sp tall.
                Text(
                    subtitle,
                    color = StudioPalette.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                )
            }
        }
    }
}
