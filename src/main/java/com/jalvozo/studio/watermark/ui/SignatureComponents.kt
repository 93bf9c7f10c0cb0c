/*
 * Compose UI for handwritten and saved signatures. A canvas turns touch gestures into ink points
 * in the InkRenderer coordinate space and passes them to the view model through beginStroke,
 * appendPoint and finishStroke, in that order for each gesture. It then draws whatever strokes the
 * caller passes in. A two-column card grid loads each thumbnail only while its card lies
 * vertically within the window. A naming dialog saves a trimmed name of 1 to 40 characters.
 */
package com.jalvozo.studio.watermark.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.jalvozo.studio.ui.StudioPalette
import com.jalvozo.studio.watermark.signature.ImportedSignature
import com.jalvozo.studio.watermark.signature.InkPoint
import com.jalvozo.studio.watermark.signature.InkRenderer
import com.jalvozo.studio.watermark.signature.SignatureAsset
import com.jalvozo.studio.watermark.signature.SignatureState
import com.jalvozo.studio.watermark.signature.SignatureViewModel
import com.jalvozo.studio.watermark.ui.theme.ice
import com.jalvozo.studio.watermark.ui.theme.muted
import com.jalvozo.studio.watermark.ui.theme.softWhite

/**
 * The Canvas draws only state.strokes, so points sent to the model appear only when the caller
 * recomposes with a newer state.
 */
@Composable
fun HandwritingCanvas(
    model: SignatureViewModel,
    state: SignatureState,
) {
    // Fixing the box to the WIDTH to HEIGHT ratio lets x and y scale by the same factor during
    // normalization. For a 1200×1260 space, a box 600 px wide becomes 630 px tall.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(InkRenderer.WIDTH / InkRenderer.HEIGHT.toFloat())
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF2F0EB)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The hint sits under the Canvas, which is declared later in the Box and so lies on top.
        // Touches over the hint still reach the drawing handler.
        if (state.strokes.isEmpty()) {
            Text("请在此处书写", color = Color(0xFF777D80), modifier = Modifier.padding(20.dp))
        }
        // Keying pointerInput on model restarts the gesture coroutine when a different view model
        // is supplied.
        Canvas(
            Modifier
                .matchParentSize()
                .testTag("handwriting")
                .semantics { contentDescription = "手写签名画布" }
                .pointerInput(model) {
                    // 将触点坐标映射到 1200×1260 的签名坐标系
                    fun normalized(x: Float, y: Float) = InkPoint(
                        (x / size.width * InkRenderer.WIDTH).coerceIn(0f, InkRenderer.WIDTH.toFloat()),
                        (y / size.height * InkRenderer.HEIGHT).coerceIn(0f, InkRenderer.HEIGHT.toFloat()),
                    )
                    // Each pass of awaitEachGesture records exactly one stroke, from first down
                    // until every pointer is up. In the local normalized function, x 300 on a 600
                    // px canvas maps to WIDTH / 2. Drags past the edge are clamped to 0 or the
                    // full width or height.
                    awaitEachGesture {
                        // With requireUnconsumed = false, a down already consumed by another
                        // handler still starts a stroke.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        model.beginStroke(normalized(down.position.x, down.position.y))
                        down.consume()
                        // last holds the last point actually appended, not the last event. Many
                        // tiny moves therefore add up until they cross the threshold.
                        var last = down.position
                        do {
                            val event = awaitPointerEvent()
                            event.changes.forEach {
                                // Released pointers are skipped. With several fingers down, every
                                // pressed pointer appends to the same single stroke.
                                if (!it.pressed) return@forEach
                                val current = it.position
                                val dx = current.x - last.x
                                val dy = current.y - last.y
                                // The threshold is one screen pixel from the last added point,
                                // measured before normalization, so sub-pixel jitter adds no points
                                // while a slow stroke still grows. Comparing squared distance
                                // avoids a square root.
                                if (dx * dx + dy * dy >= 1f) {
                                    model.appendPoint(normalized(current.x, current.y))
                                    last = current
                                }
                                // Changes are consumed even below the threshold, so an enclosing
                                // scroll or drag handler cannot take over the gesture mid-stroke.
                                it.consume()
                            }
                        } while (event.changes.any { it.pressed })
                        // Reached only after the loop sees no pressed pointer.
                        model.finishStroke()
                    }
                },
        ) {
            // The renderer receives the canvas size in pixels, so it can scale the stored
            // coordinates back to screen space.
            InkRenderer.draw(drawContext.canvas.nativeCanvas, state.strokes, size.width, size.height)
        }
    }
}

/**
 * Each card is wrapped in key(asset.id). Its menu flag and thumbnail state follow the asset when
 * the list is reordered or items are removed.
 */
@Composable
fun SignatureCards(
    assets: List<SignatureAsset>,
    model: SignatureViewModel,
    busy: Boolean,
    onSelect: (SignatureAsset) -> Unit,
    onRename: (SignatureAsset) -> Unit,
    onDelete: (SignatureAsset) -> Unit,
) {
    // chunked(2) turns 5 assets into rows of 2, 2 and 1. An empty list draws nothing.
    assets.chunked(2).forEach { rowItems ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            rowItems.forEach { asset ->
                key(asset.id) {
                    var menu by remember { mutableStateOf(false) }
                    // nearViewport starts false, so no thumbnail is requested until the first
                    // layout pass reports the card's position.
                    var nearViewport by remember { mutableStateOf(false) }
                    val viewport = LocalView.current
                    // The producer restarts whenever asset.id or nearViewport changes. first means
                    // a load was attempted, and second is the bitmap, or null on failure. Leaving
                    // the window resets the state to false to null, so the card no longer holds
                    // the bitmap.
                    val state by produceState<Pair<Boolean, Bitmap?>>(false to null, asset.id, nearViewport) {
                        value = if (nearViewport) true to model.thumbnail(asset.id) else false to null
                    }
                    GlassPanel(
                        Modifier
                            .weight(1f)
                            .onGloballyPositioned { coordinates ->
                                val bounds = coordinates.boundsInWindow()
                                // 卡片在窗口内时才加载缩略图，离开窗口后重置。
                                nearViewport =
                                    bounds.bottom - bounds.top > 0f &&
                                    bounds.bottom > 0f &&
                                    bounds.top < viewport.height
                            },
                    ) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Checkerboard(Modifier.fillMaxWidth().height(90.dp), true) {
                                // With no bitmap, the text shows "loading" before an attempt and
                                // "failed" after an attempt that returned null.
                                state.second?.let {
                                    Image(
                                        it.asImageBitmap(),
                                        "签名预览：${asset.name}",
                                        Modifier.fillMaxSize().padding(10.dp),
                                        contentScale = ContentScale.Fit,
                                    )
                                } ?: Text(
                                    if (state.first) "读取失败" else "读取中",
                                    Modifier.align(Alignment.Center),
                                    color = softWhite,
                                )
                            }
                            Text(asset.name, style = MaterialTheme.typography.bodyLarge)
                            Box(Modifier.fillMaxWidth()) {
                                // While busy, the menu cannot be opened. An already open menu
                                // still offers its items.
                                TextButton(
                                    onClick = { menu = true },
                                    modifier = Modifier.align(Alignment.CenterEnd).semantics {
                                        contentDescription = "管理签名 ${asset.name}"
                                    },
                                    enabled = !busy,
                                ) { Text("⋯") }
                                GlassDropdownMenu(menu, { menu = false }) {
                                    // Both items close the menu before calling back, so it does
                                    // not stay open over a rename or delete dialog.
                                    DropdownMenuItem(text = { Text("重命名") }, onClick = { menu = false; onRename(asset) })
                                    DropdownMenuItem(text = { Text("删除") }, onClick = { menu = false; onDelete(asset) })
                                }
                            }
                            // Selection is also disabled while busy, which blocks a second action
                            // from starting during an ongoing one.
                            GlassButton("使用签名", Modifier.fillMaxWidth().semantics { contentDescription = "使用签名：${asset.name}" }, enabled = !busy) {
                                onSelect(asset)
                            }
                        }
                    }
                }
            }
            // The spacer takes the second weighted slot, so a lone last card keeps half the width
            // instead of stretching across the row.
            if (rowItems.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
fun SignatureNameDialog(
    title: String,
    initialName: String,
    busy: Boolean,
    pending: ImportedSignature? = null,
    onCancel: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Keying rememberSaveable on initialName resets the field when a different name is passed in.
    // Otherwise the typed text survives recomposition and configuration changes.
    var name by rememberSaveable(initialName) { mutableStateOf(initialName) }
    val trimmed = name.trim()
    // While busy, outside taps and back presses are ignored, so the dialog stays open until the
    // save completes.
    GlassDialog(
        onDismissRequest = { if (!busy) onCancel() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The preview and notes appear only when an imported signature is pending.
                // Renaming passes no image.
                pending?.let { signature ->
                    Checkerboard(Modifier.fillMaxWidth().height(100.dp), true) {
                        Image(
                            signature.bitmap.asImageBitmap(),
                            "待保存签名",
                            Modifier.fillMaxSize().padding(10.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                    // The notes come from flags on ImportedSignature; this dialog only displays
                    // them.
                    if (!signature.hasTransparency) {
                        Text("这张 PNG 没有透明背景，原背景会一并保留。", color = ice, style = MaterialTheme.typography.bodyMedium)
                    }
                    if (signature.wasResized) {
                        Text("大尺寸图片已缩小至最大边 2048 像素。", style = MaterialTheme.typography.bodyMedium)
                    }
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("签名名称") },
                    supportingText = { Text("最多 40 个字符") },
                    isError = name.trim().length > 40,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = StudioPalette.ink,
                        unfocusedTextColor = StudioPalette.ink,
                        disabledTextColor = muted,
                        focusedContainerColor = Color.White.copy(alpha = 0.06f),
                        unfocusedContainerColor = Color.White.copy(alpha = 0.04f),
                        cursorColor = ice,
                        focusedBorderColor = ice,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.25f),
                        focusedLabelColor = ice,
                        unfocusedLabelColor = muted,
                    ),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.trim()) }, enabled = trimmed.isNotEmpty() && trimmed.length <= 40 && !busy) {
                // Save is enabled only for a trimmed length of 1 to 40 while not busy. The label
                // changes to a saving text while busy.
                Text(if (busy) "保存中…" else "保存")
            }
        },
        dismissButton = { TextButton(onClick = onCancel, enabled = !busy) { Text("取消") } },
    )
}
