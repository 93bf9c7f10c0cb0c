/*
 * Shows a photo, or a bundled demo photo, with a signature watermark drawn over it, and in
 * editable mode lets the user drag and pinch that watermark. Each frame draws through
 * WatermarkRenderer using the pose passed in. Gestures turn pixel bounds from
 * WatermarkGeometry.resolve back into fractional pose values and report them through onPose, so
 * the caller must pass the new pose back in for the preview to move. rememberUpdatedState lets the
 * pointerInput(Unit) coroutine, which starts once, read the latest pose, aspect, callback and
 * editable flag without restarting.
 */
package com.jalvozo.studio.watermark.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.jalvozo.studio.watermark.photo.ImportedPhoto
import com.jalvozo.studio.watermark.photo.WatermarkGeometry
import com.jalvozo.studio.watermark.photo.WatermarkPose
import com.jalvozo.studio.watermark.photo.WatermarkRenderer

@Composable
fun PhotoCanvas(
    photo: ImportedPhoto?,
    signature: Bitmap?,
    pose: WatermarkPose,
    opacity: Float,
    ink: Int,
    editable: Boolean = false,
    onPose: (WatermarkPose) -> Unit = {},
) {
    val context = LocalContext.current
    // Created once per context and used whenever photo or signature is null.
    val demo = remember(context) { DemoPreviewAssets(context.resources) }
    val bitmap = photo?.preview ?: demo.photo
    val mark = signature ?: demo.signature
    val currentPose by rememberUpdatedState(pose)
    // Width over height of the mark; a 300x100 signature gives 3.
    val aspect by rememberUpdatedState(mark.width.toFloat() / mark.height)
    val poseChanged by rememberUpdatedState(onPose)
    val interactive by rememberUpdatedState(editable)
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Uses the photo's own dimensions rather than its preview bitmap's, so the preview keeps
        // the photo's shape; 4000x3000 gives 1.333.
        val ratio = photo?.let { it.width.toFloat() / it.height } ?: bitmap.width.toFloat() / bitmap.height
        // Capping width at 420dp times the ratio keeps the height at or below 420dp; at ratio
        // 1.333 the cap is 560dp, and a narrower container wins.
        val targetWidth = minOf(maxWidth, 420.dp * ratio)
        Canvas(
            modifier = Modifier
                .width(targetWidth)
                .aspectRatio(ratio)
                .clip(RoundedCornerShape(12.dp))
                .testTag("photoCanvas")
                .semantics {
                    contentDescription = if (photo == null) "示例照片水印预览" else "照片水印预览"
                    // Percentages are truncated, so a pose x of 0.456 reads as 45%.
                    stateDescription =
                        "位置 ${(pose.x * 100).toInt()}% ${(pose.y * 100).toInt()}% · 大小 ${(pose.width * 100).toInt()}%"
                }
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // Passing false lets a gesture start even if another handler already
                        // consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val startBounds =
                            WatermarkGeometry.resolve(size.width.toFloat(), size.height.toFloat(), aspect, currentPose)
                        // The hit test uses bounds from the pose at gesture start and an extra
                        // 18dp value passed to contains. A miss, or a non-editable canvas, returns
                        // without consuming the event, so other handlers still see it.
                        if (!interactive || !startBounds.contains(down.position.x, down.position.y, 18.dp.toPx())) return@awaitEachGesture
                        down.consume()
                        // The pose is carried locally between events, because currentPose only
                        // changes after the caller recomposes.
                        var active = currentPose
                        do {
                            val event = awaitPointerEvent()
                            val bounds = WatermarkGeometry.resolve(size.width.toFloat(), size.height.toFloat(), aspect, active)
                            val pan = event.calculatePan()
                            val zoom = event.calculateZoom()
                            if (pan.x != 0f || pan.y != 0f || zoom != 1f) {
                                // bounds.x and bounds.y are the mark's centre in pixels. A centre
                                // at 200 on an 800px canvas plus a 40px pan gives x = 240 / 800 =
                                // 0.3.
                                val moved = Offset(bounds.x + pan.x, bounds.y + pan.y)
                                // Zoom scales the current fractional width; 160px on 800px at zoom
                                // 1.5 gives 0.3, which lies inside the 0.08 to 0.65 range.
                                val next = active.copy(
                                    x = moved.x / size.width,
                                    y = moved.y / size.height,
                                    width = (bounds.width / size.width * zoom).coerceIn(0.08f, 0.65f),
                                )
                                // Store the pose as it actually fits on the canvas after resolving.
                                val resolved = WatermarkGeometry.resolve(size.width.toFloat(), size.height.toFloat(), aspect, next)
                                active = next.copy(
                                    x = resolved.x / size.width,
                                    y = resolved.y / size.height,
                                    // Float division can land just below the pose's 0.08 floor.
                                    width = (resolved.width / size.width).coerceIn(0.08f, 0.65f),
                                )
                                poseChanged(active)
                            }
                            // Consuming every change stops parent scrolling from reacting. The
                            // loop ends once no pointer is still pressed.
                            event.changes.forEach(PointerInputChange::consume)
                        } while (event.changes.any(PointerInputChange::pressed))
                    }
                },
        ) {
            val canvas = drawContext.canvas.nativeCanvas
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            canvas.drawBitmap(bitmap, null, RectF(0f, 0f, size.width, size.height), paint)
            // The renderer returns the mark's pixel bounds, centred on x and y, which are reused
            // for the selection outline.
            val bounds = WatermarkRenderer.draw(canvas, size.width, size.height, mark, pose, opacity, ink)
            // Converts the centre-based bounds to edge coordinates by offsetting half the width
            // and height each way.
            val selection = RectF(bounds.x - bounds.width / 2, bounds.y - bounds.height / 2, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2)
            if (editable) {
                paint.colorFilter = null
                paint.color = 0xFFC4DFEF.toInt()
                // Set after color, so it replaces the colour's alpha byte and leaves the outline
                // about two-thirds opaque.
                paint.alpha = 170
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.dp.toPx()
                canvas.drawRect(selection, paint)
            }
        }
    }
}
