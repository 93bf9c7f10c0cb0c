/*
 * Drives a collapsible panel from vertical drags over a lazy grid. Each gesture is watched in the
 * Initial pass and judged for whether it is vertical enough to move the panel; finger movement
 * then maps onto panelProgress between 0 and 1. The caller owns the shared panelProgress and
 * settleJob, and a new drag cancels the running settle before writing progress. On release, a
 * spring carries progress to fully open or fully closed.
 */
package com.jalvozo.studio.collage.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class CollageGestureHandler(
    private val gridState: LazyGridState,
    private val dragRangePx: Float,
    private val coroutineScope: CoroutineScope,
    private val selectedPhotoIndex: MutableIntState,
    private val panelProgress: MutableFloatState,
    private val selectedTool: MutableIntState,
    private val settleJob: MutableState<Job?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass sees events before the grid and photo cells do, so consuming here
            // keeps them from scrolling.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Any touch clears the photo selection, even one that never moves the panel.
            selectedPhotoIndex.intValue = -1
            var totalDy = 0f
            var totalDx = 0f
            var verticalTracking = false
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                val dx = change.position.x - change.previousPosition.x
                val dy = change.position.y - change.previousPosition.y
                totalDx += dx
                totalDy += dy
                if (!verticalTracking) {
                    // Lock onto a vertical drag only once it clearly dominates and can move the panel.
                    if (abs(totalDx) > 8f && abs(totalDx) > abs(totalDy) * 1.2f) break
                    if (abs(totalDy) <= 8f || abs(totalDy) <= abs(totalDx) * 1.2f) continue
                    // Upward drags expand until 0.98. Downward drags collapse from 0.02 only when
                    // a tool other than 0 is shown or the grid is at its very top, so the grid can
                    // scroll back first.
                    val nextExpand = totalDy < 0f && panelProgress.floatValue < 0.98f
                    val nextCollapse = totalDy > 0f &&
                        panelProgress.floatValue > 0.02f &&
                        (selectedTool.intValue != 0 || gridState.firstVisibleItemIndex == 0 && gridState.firstVisibleItemScrollOffset == 0)
                    if (!nextExpand && !nextCollapse) break
                    verticalTracking = true
                    settleJob.value?.cancel()
                    // The whole accumulated totalDy is applied at lock, so movement before the
                    // threshold is not lost; with dragRangePx 400, totalDy -20 raises progress by
                    // 0.05.
                    panelProgress.floatValue = (panelProgress.floatValue - totalDy / dragRangePx).coerceIn(0f, 1f)
                    change.consume()
                } else {
                    panelProgress.floatValue = (panelProgress.floatValue - dy / dragRangePx).coerceIn(0f, 1f)
                    change.consume()
                }
            }
            if (verticalTracking) {
                // Direction comes from the net drag, so a drag that ends where it began (totalDy
                // 0) closes the panel.
                val target = if (totalDy < 0f) 1f else 0f
                settleJob.value = coroutineScope.launch {
                    val animatable = Animatable(panelProgress.floatValue)
                    animatable.animateTo(
                        targetValue = target,
                        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessHigh),
                        block = { panelProgress.floatValue = value }
                    )
                }
            }
        }
    }
}
