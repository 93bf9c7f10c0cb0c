/*
 * Shared Compose building blocks for the studio screens: a restyled slider, a translucent
 * rounded-panel modifier, a full-screen gradient backdrop, a button that shrinks while pressed and
 * a toolbar row. Each composable takes plain values and callbacks and holds no state beyond what
 * it remembers itself. Colours come from StudioPalette or fixed literals, and enabled flags only
 * dim colours or pass through to the Material buttons.
 */
package com.jalvozo.studio.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Material3 Slider with a custom pill thumb and a painted track, whose colours follow the enabled
 * flag and the layout direction.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null
) {
    // Shared with the Slider so the same instance survives recomposition instead of being
    // recreated each frame.
    val interactionSource = remember { MutableInteractionSource() }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // When disabled, both the thumb and the filled part of the track use a faded muted colour, and
    // the unfilled track fades further.
    val active = if (enabled) StudioPalette.accent else StudioPalette.muted.copy(alpha = .4f)
    val inactive = StudioPalette.outline.copy(alpha = if (enabled) .65f else .30f)
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
        interactionSource = interactionSource,
        thumb = { Box(
            Modifier.size(width = 40.dp, height = 26.dp).clip(RoundedCornerShape(50))
                .background(Brush.verticalGradient(listOf(active, active.copy(alpha = .85f))))
                .border(1.5.dp, StudioPalette.surface, RoundedCornerShape(50))
        ) },
        track = {
            val fraction = ((value - valueRange.start) / (valueRange.endInclusive - valueRange.start)).coerceIn(0f, 1f)
            val paint = remember(inactive, fraction, active, rtl) { { scope: DrawScope ->
                val radius = CornerRadius(scope.size.height / 2f)
                // The whole track is painted in the inactive colour first, then the filled part is
                // drawn over it.
                scope.drawRoundRect(inactive, cornerRadius = radius)
                // For a 200 px track at fraction 0.25 this is 50 px; in right-to-left layouts it
                // starts at x = 150.
                val width = scope.size.width * fraction
                // In right-to-left layouts the filled part grows from the right edge.
                scope.drawRect(active, topLeft = Offset(if (rtl) scope.size.width - width else 0f, 0f), size = Size(width, scope.size.height))
            } }
            Canvas(Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(50))) { paint(this) }
        }
    )
}

/**
 * Gives any element a rounded, semi-transparent white panel with a light border; strong raises the
 * gradient from .78→.48 alpha to .94→.72.
 */
fun Modifier.studioGlass(strong: Boolean = false, cornerRadius: Dp = 22.dp): Modifier {
    val shape = RoundedCornerShape(cornerRadius)
    // Clipping comes first so the background gradient and border stay inside the rounded shape.
    return clip(shape)
        .background(Brush.verticalGradient(listOf(
            Color.White.copy(alpha = if (strong) .94f else .78f),
            Color.White.copy(alpha = if (strong) .72f else .48f)
        )))
        .border(1.dp, Color.White.copy(alpha = .9f), shape)
}

/**
 * Fills all available space with a diagonal three-stop gradient and is meant to sit behind other
 * content.
 */
@Composable
fun StudioBackground() {
    Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(
        Color(0xFFF4F7F5), StudioPalette.background, Color(0xFFDCE8E3)
    ))))
}

/**
 * Button that scales to 98% while pressed; primary picks a filled Button, otherwise an outlined
 * one.
 */
@Composable
fun StudioAction(
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Pressed state is read from the same source handed to the button, so it tracks real touches.
    val pressed = interactionSource.collectIsPressedAsState().value
    val scale by animateFloatAsState(
        targetValue = if (pressed) .98f else 1f,
        animationSpec = spring(dampingRatio = .85f, stiffness = 600f),
        label = "action press"
    )
    // graphicsLayer scales only the drawing, so the pressed shrink does not change layout or move
    // neighbours.
    val animatedModifier = modifier.graphicsLayer { scaleX = scale; scaleY = scale }.heightIn(min = 52.dp)
    if (primary) Button(onClick, animatedModifier, enabled = enabled, shape = RoundedCornerShape(18.dp), interactionSource = interactionSource) { Text(label) }
    else OutlinedButton(onClick, animatedModifier, enabled = enabled, shape = RoundedCornerShape(18.dp), interactionSource = interactionSource) { Text(label) }
}

/**
 * Toolbar row with a back button, a title and an optional trailing action; enabled affects only
 * the action and backEnabled only the back button.
 */
@Composable
fun StudioToolbar(
    title: String,
    onBack: () -> Unit,
    action: String? = null,
    enabled: Boolean = true,
    backEnabled: Boolean = true,
    onAction: () -> Unit = {}
) {
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
        // Label is a fixed literal and is not taken from parameters.
        TextButton(onClick = onBack, enabled = backEnabled, contentPadding = PaddingValues(8.dp)) { Text("返回") }
        // weight(1f) lets the title take the leftover width, pushing the action to the end.
        Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), style = MaterialTheme.typography.titleLarge)
        // The action button appears only when an action label is given.
        if (action != null) FilledTonalButton(onAction, enabled = enabled, shape = RoundedCornerShape(16.dp)) { Text(action) }
    }
}
