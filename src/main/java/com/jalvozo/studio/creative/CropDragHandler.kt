/*
 * Turns drag gestures into normalized pan offsets for the source bitmap, but only while crop mode
 * is on. The image is scaled to cover the pointer area's width and a crop box height. Each drag is
 * divided by how far the scaled image overflows that box.
 */
package com.jalvozo.studio.creative

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.max

private class CropDragHandler(
    private val source: Bitmap,
    private val crop: MutableState<Boolean>,
    private val ratio: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDrag = { change: PointerInputChange, dragAmount ->
                if (crop.value) {
                    val ratio = ratio.floatValue
                    // Ratio 0 leaves a band 0.64 of the width tall below the box; any other ratio
                    // uses half the height.
                    val cropBoxTop = if (ratio == 0f) size.height - size.width * 0.64f else size.height * 0.5f
                    val scale = max(size.width.toFloat() / source.width, cropBoxTop / source.height)
                    // The floor of 1 avoids dividing by zero when the image fits exactly; with 200
                    // px of overflow, a 100 px drag moves the offset by 1.
                    val extraX = (source.width * scale - size.width).coerceAtLeast(1f)
                    val extraY = (source.height * scale - cropBoxTop).coerceAtLeast(1f)
                    // Offsets are kept normalized to the range -1..1 of the overflowing image area.
                    offsetX.floatValue = (offsetX.floatValue + dragAmount.x * 2f / extraX).coerceIn(-1f, 1f)
                    offsetY.floatValue = (offsetY.floatValue + dragAmount.y * 2f / extraY).coerceIn(-1f, 1f)
                    change.consume()
                }
            },
        )
    }
}
