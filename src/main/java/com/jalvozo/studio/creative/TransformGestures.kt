/*
 * Turns transform gestures into a clamped scale and a position stored as fractions of the input
 * size. Gestures are ignored while saving, and each accepted one clears the saved photo and the
 * original flag.
 */
package com.jalvozo.studio.creative

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.jalvozo.studio.watermark.photo.SavedPhoto

internal suspend fun PointerInputScope.handleTransformGestures(
    saving: MutableState<Boolean>,
    scale: MutableFloatState,
    x: MutableFloatState,
    y: MutableFloatState,
    saved: MutableState<SavedPhoto?>,
    original: MutableState<Boolean>
) {
    detectTransformGestures { centroid, pan, zoom, _ ->
        if (!saving.value) {
            // Clamped to 0.08..2: a scale of 1.5 with a zoom of 2 gives 2, not 3.
            val next = (scale.floatValue * zoom).coerceIn(0.08f, 2f)
            // This is the ratio after clamping; at a limit it is 1, so only the pan moves the
            // position.
            val factor = next / scale.floatValue
            // Scale the position around the gesture centroid, add the pan, and store it as a fraction of the size
            x.floatValue = ((centroid.x + (x.floatValue * size.width - centroid.x) * factor + pan.x) / size.width).coerceIn(0f, 1f)
            y.floatValue = ((centroid.y + (y.floatValue * size.height - centroid.y) * factor + pan.y) / size.height).coerceIn(0f, 1f)
            scale.value = next
            saved.value = null
            original.value = false
        }
    }
}
