/*
 * Shows the signature-extraction controls: a crop box dragged over the source photo, mode and ink
 * buttons, a strength slider, a speck toggle and a preview of the result. All values are read from
 * the given ExtractionState, and every change goes through model.update with a copy of
 * state.settings, so the composable keeps no settings of its own. The one exception is the crop
 * being dragged, which lives in a local holder. The crop is kept as fractions from 0 to 1 of the
 * image. It is drawn live from that holder during a drag and sent to the model only when the
 * gesture ends.
 */
package com.jalvozo.studio.watermark.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jalvozo.studio.watermark.signature.ExtractionCrop
import com.jalvozo.studio.watermark.signature.ExtractionState
import com.jalvozo.studio.watermark.signature.ExtractionViewModel
import com.jalvozo.studio.watermark.ui.theme.ice
import com.jalvozo.studio.watermark.ui.theme.muted
import com.jalvozo.studio.watermark.ui.theme.softWhite
import kotlin.math.abs

@Composable
fun ExtractionControls(model: ExtractionViewModel, state: ExtractionState) {
    // With no source photo the function returns before emitting anything, so none of the controls
    // or the preview appear.
    val source = state.source ?: return
    Text(
        "在原图上拖出一个方框，只保留签名区域。",
        color = muted,
        style = MaterialTheme.typography.bodyMedium
    )
    val saved = state.settings.crop
    // Keyed on the saved crop, so when the model's crop changes, for example after the whole-photo
    // button, the holder is rebuilt from it. Any uncommitted drag box is dropped, and the
    // pointerInput keyed on this holder restarts.
    val cropState = remember(saved) { mutableStateOf(saved) }
    // The gesture coroutine is keyed on source and the crop holder, so it must read settings through
    // this holder. Otherwise the release would write back settings captured when the handler started.
    val latestSettings = rememberUpdatedState(state.settings)
    BoxWithConstraints(Modifier.fillMaxWidth(), Alignment.Center) {
        // Example: a 4000×3000 photo gives a ratio of 1.333. The width is capped at about 453dp or
        // maxWidth, whichever is smaller, so aspectRatio keeps the height at no more than 340dp.
        val imageRatio = source.width.toFloat() / source.height
        Box(
            Modifier
                .width(minOf(maxWidth, (340f * imageRatio).dp))
                .aspectRatio(imageRatio)
                .clip(RoundedCornerShape(12.dp))
        ) {
            Image(
                source.asImageBitmap(),
                "签名来源照片",
                Modifier.fillMaxSize()
            )
            Canvas(
                Modifier.matchParentSize().testTag("extractionCrop")
                    .semantics { contentDescription = "签名区域选框" }
                    .pointerInput(source, cropState) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets a down that another handler already
                            // consumed still start a crop. Consuming it here marks it for other
                            // handlers that check consumption.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            down.consume()
                            // Positions are converted to fractions of the canvas size and clamped.
                            // A finger at x=500 on a 400px-wide canvas gives 1.25, which becomes
                            // 1, so dragging past the image pins the box to the edge.
                            val start = Offset(
                                (down.position.x / size.width).coerceIn(0f, 1f),
                                (down.position.y / size.height).coerceIn(0f, 1f)
                            )
                            var dragged = false
                            while (true) {
                                val event = awaitPointerEvent()
                                // Only the first finger is tracked. If its change is missing from
                                // an event, the gesture ends and any box already accepted is
                                // committed.
                                val current = event.changes.firstOrNull { it.id == down.id } ?: break
                                val end = Offset(
                                    (current.position.x / size.width).coerceIn(0f, 1f),
                                    (current.position.y / size.height).coerceIn(0f, 1f)
                                )
                                // Ignore boxes narrower than 3% of the image in either direction
                                if (
                                    abs(start.x - end.x) >= 0.03f &&
                                    abs(start.y - end.y) >= 0.03f
                                ) {
                                    // min and max normalise the corners, so a drag in any
                                    // direction gives left < right and top < bottom. Starting at
                                    // (0.8, 0.6) and ending at (0.2, 0.1) yields (0.2, 0.1, 0.8,
                                    // 0.6). Once set, dragged stays true even if the finger later
                                    // shrinks the box below the threshold, so the last box that
                                    // passed the threshold is kept.
                                    cropState.value = ExtractionCrop(
                                        minOf(start.x, end.x),
                                        minOf(start.y, end.y),
                                        maxOf(start.x, end.x),
                                        maxOf(start.y, end.y)
                                    )
                                    dragged = true
                                }
                                current.consume()
                                // The release event is processed above before this break, so the
                                // final finger position still updates the box.
                                if (!current.pressed) break
                            }
                            if (dragged) {
                                // A tap or tiny drag never passes the threshold, so it commits
                                // nothing and the saved crop stays unchanged.
                                model.update(latestSettings.value.copy(crop = cropState.value))
                            }
                        }
                    }
            ) {
                // The draw block reads cropState.value, so it redraws on each drag update. The top
                // and bottom bands span the full width, while the side bands cover only the rows
                // between top and bottom, so no area is darkened twice.
                val crop = cropState.value
                val left = crop.left * size.width
                val top = crop.top * size.height
                val right = crop.right * size.width
                val bottom = crop.bottom * size.height
                val mask = Color.Black.copy(alpha = 0.48f)
                drawRect(mask, Offset.Zero, Size(size.width, top))
                drawRect(mask, Offset(0f, bottom), Size(size.width, size.height - bottom))
                drawRect(mask, Offset(0f, top), Size(left, bottom - top))
                drawRect(mask, Offset(right, top), Size(size.width - right, bottom - top))
                drawRect(
                    ice,
                    Offset(left, top),
                    Size(right - left, bottom - top),
                    style = Stroke(2.dp.toPx())
                )
            }
        }
    }
    // Writes a fresh default ExtractionCrop into the settings, which also rebuilds the local crop
    // holder through remember(saved).
    GlassButton(
        "使用整张照片",
        Modifier.fillMaxWidth(),
        onClick = { model.update(state.settings.copy(crop = ExtractionCrop())) }
    )
    GlassPanel(Modifier.fillMaxWidth()) {
        val currentKey = state.settings.colorKey
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The colour-key choice sets cutoff 240 and turns automatic back on. The
                // brightness choice sets cutoff 210 and leaves automatic as it was.
                GlassButton(
                    "智能色度抠图", Modifier.weight(1f), currentKey,
                    onClick = {
                        model.update(
                            state.settings.copy(cutoff = 240f, colorKey = true, automatic = true)
                        )
                    }
                )
                GlassButton(
                    "明暗提取", Modifier.weight(1f), !currentKey,
                    onClick = { model.update(state.settings.copy(cutoff = 210f, colorKey = false)) }
                )
            }
            if (currentKey) {
                val background = state.background
                Text(
                    when {
                        // The zero-samples case is checked first, so it wins over the automatic
                        // label. When background is null, the automatic label uses the
                        // light-background wording, because null does not equal false.
                        background?.samples == 0 -> "已检测到透明边缘，将保留原有透明度。"
                        state.settings.automatic -> "自动识别：${
                            if (background?.light == false) "深底白字" else "浅底黑字"
                        }"
                        else -> "手动指定底色"
                    },
                    color = ice,
                    style = MaterialTheme.typography.bodyMedium
                )
                val automatic = state.settings.automatic
                GlassButton(
                    if (automatic) "自动识别 ✓" else "自动识别",
                    Modifier.fillMaxWidth(),
                    automatic,
                    onClick = { model.update(state.settings.copy(automatic = true)) }
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The ink buttons count as chosen only in brightness mode or in colour-key mode
                // with automatic off. Pressing either one sets automatic to false, which switches
                // colour-key mode to manual.
                val manual = !currentKey || !state.settings.automatic
                GlassButton(
                    "浅底深色签名",
                    Modifier.weight(1f),
                    manual && !state.settings.lightInk,
                    onClick = { model.update(state.settings.copy(lightInk = false, automatic = false)) }
                )
                GlassButton(
                    "深底浅色签名",
                    Modifier.weight(1f),
                    manual && state.settings.lightInk,
                    onClick = { model.update(state.settings.copy(lightInk = true, automatic = false)) }
                )
            }
            // The slider shows 310 minus cutoff over 60..250, so cutoff also stays within 60..250,
            // and moving right lowers the cutoff. The percentage maps cutoff 250 to 0% and cutoff
            // 60 to 100%. The colour-key default of 240 shows 5%, and the brightness default of
            // 210 shows 21%.
            val removal = ((250f - state.settings.cutoff) / 190f * 100f).toInt()
            ValueSlider(
                "去底强度", "$removal%", 310f - state.settings.cutoff,
                { value ->
                    model.update(state.settings.copy(cutoff = 310f - value))
                },
                60f..250f
            )
            Text(
                if (currentKey) "按底色差异去底；向右增加容差，笔画过淡时向左调。"
                else "向右减少背景残留；笔画过淡时向左调。",
                color = muted,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The box reflects the model's removeSpecks value. Each toggle writes a settings
                // copy with only that flag changed.
                Checkbox(
                    checked = state.settings.removeSpecks,
                    onCheckedChange = {
                        model.update(state.settings.copy(removeSpecks = it))
                    }
                )
                Text("去除小杂点", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
    Text("透明签名预览", style = MaterialTheme.typography.titleMedium)
    // The preview shows the extracted result when there is one. Otherwise it shows a text message
    // chosen in a fixed order: processing first, then any error, then the hint to adjust the
    // selection.
    Checkerboard(Modifier.fillMaxWidth().height(150.dp), true) {
        val result = state.result
        if (result != null) {
            Image(
                result.asImageBitmap(),
                "提取的透明签名",
                Modifier.fillMaxSize().padding(16.dp)
            )
        } else {
            Text(
                when {
                    // Processing is checked before the error, so a stale error stays hidden while
                    // a new extraction runs.
                    state.processing -> "正在提取…"
                    else -> state.error ?: "没有提取到笔迹，请调整选区或强度。"
                },
                modifier = Modifier.align(Alignment.Center).padding(16.dp),
                color = softWhite
            )
        }
    }
    Text(
        "适合白底黑字、黑底白字及接近纯色的底图。自动模式从图片边缘估计底色；复杂背景或大面积笔迹占据边缘时，可手动切换底色。小杂点选项可能去掉标点。",
        color = muted,
        style = MaterialTheme.typography.bodyMedium
    )
}
