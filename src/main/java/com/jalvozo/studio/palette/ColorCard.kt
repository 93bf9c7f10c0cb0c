/*
 * Turns a picked photo into a color study: extractColors reduces the image to a few representative
 * colors, renderCard draws the photo, round swatches with hex codes and an optional tinted
 * signature onto a bitmap 1600 px wide, and colorCardSave writes that bitmap to the album.
 * ColorCardScreen holds the choices (photo uri, color count, ratio name, signature toggle) and
 * re-runs extraction and rendering on the IO dispatcher whenever one of them or the selected
 * signature changes. Saving runs separately on the screen's coroutine scope and is only offered
 * once a card exists. The signature library comes from SignatureViewModel, whose state drives both
 * signature readiness and the picker dialog.
 */
package com.jalvozo.studio.palette

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jalvozo.studio.media.RecentWorks
import com.jalvozo.studio.ui.StudioBackground
import com.jalvozo.studio.ui.StudioAction
import com.jalvozo.studio.ui.StudioPalette
import com.jalvozo.studio.ui.StudioToolbar
import com.jalvozo.studio.watermark.photo.ExportedPhoto
import com.jalvozo.studio.watermark.photo.PhotoExporter
import com.jalvozo.studio.watermark.photo.PhotoFormat
import com.jalvozo.studio.watermark.photo.SavedPhoto
import com.jalvozo.studio.watermark.signature.SignatureAsset
import com.jalvozo.studio.watermark.signature.SignatureState
import com.jalvozo.studio.watermark.signature.SignatureViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Values are width divided by height; 0f tells renderCard to derive the height from the photo
 * instead. The linked map keeps insertion order, which is the order the ratio chips appear, three
 * per row.
 */
private val cardRatios = linkedMapOf(
    "自适应" to 0f,
    "1:1" to 1f,
    "3:4" to 3f / 4f,
    "4:5" to 4f / 5f,
    "4:3" to 4f / 3f,
    "16:9" to 16f / 9f
)

/**
 * 把像素压到 5 bit/通道统计直方图，按“数量 × 距离”挑选初始中心，
 * 再做 12 轮按像素数加权的 k-means 迭代得到代表色；结果去重后按明暗排列。
 */
internal fun extractColors(bitmap: Bitmap, count: Int): List<Int> {
    val histogram = linkedMapOf<Int, Int>()
    // The sampling stride aims at roughly 18,000 samples whatever the size: a 4000 × 3000 photo
    // gives sqrt(12,000,000 / 18,000) ≈ 25.8, so every 25th pixel in each direction, about 160 ×
    // 120 samples; images of 18,000 pixels or fewer are read in full.
    val step = max(1, sqrt(bitmap.width.toDouble() * bitmap.height / 18_000.0).toInt())
    for (y in 0 until bitmap.height step step) {
        for (x in 0 until bitmap.width step step) {
            val color = bitmap.getPixel(x, y)
            // Mostly transparent pixels are skipped, so a fully transparent image leaves the
            // histogram empty.
            if (Color.alpha(color) < 128) continue
            // Keeps the top five bits of red, green and blue and packs them into a 15-bit key, so
            // nearby shades share a bucket and the histogram has at most 32,768 entries.
            val key = ((color shr 19 and 0x1f) shl 10) or
                ((color shr 11 and 0x1f) shl 5) or
                (color shr 3 and 0x1f)
            histogram[key] = (histogram[key] ?: 0) + 1
        }
    }
    // require throws IllegalArgumentException; the screen shows its message in the error dialog.
    require(histogram.isNotEmpty()) { "图片完全透明，无法提取颜色。" }

    // Each bucket becomes its midpoint on the 0–255 scale: bucket 31 gives 31 × 8 + 4 = 252,
    // bucket 0 gives 4. points and weights share indices because both are read from the same map
    // in the same order.
    val points = histogram.keys.map { key ->
        doubleArrayOf(
            ((key shr 10 and 0x1f) * 8 + 4).toDouble(),
            ((key shr 5 and 0x1f) * 8 + 4).toDouble(),
            ((key and 0x1f) * 8 + 4).toDouble()
        )
    }
    val weights = histogram.values.toList()
    val centers = mutableListOf<DoubleArray>()
    // 最大权重作为稳定起点；后续每次选“数量 × 距离”最大的颜色，避免同一颜色占满全部名额。
    centers += points[weights.indices.maxBy { weights[it] }].copyOf()
    // Never asks for more centers than there are distinct buckets; since the first center is added
    // unconditionally, a count of zero or less still yields one color.
    while (centers.size < min(count, points.size)) {
        // Already chosen points have distance 0 and so score 0, while distinct buckets always have
        // positive distance, so each pick is a new bucket. distance is squared, so far colors
        // dominate, and the square root of the weight lets a rare but distant color outrank a
        // common nearby one.
        val next = points.indices.maxBy { index ->
            centers.minOf { it.distance(points[index]) } * sqrt(weights[index].toDouble())
        }
        centers += points[next].copyOf()
    }

    repeat(12) {
        // Per center, slots 0–2 accumulate weighted channel sums and slot 3 the total weight of
        // the buckets assigned to it.
        val sums = Array(centers.size) { DoubleArray(4) }
        points.indices.forEach { index ->
            val point = points[index]
            val nearest = centers.indices.minBy { centers[it].distance(point) }
            repeat(3) { channel -> sums[nearest][channel] += point[channel] * weights[index] }
            sums[nearest][3] += weights[index]
        }
        // Each center moves to the weighted mean of its buckets; a center that won no bucket keeps
        // its previous position instead of dividing by zero.
        centers.indices.forEach { index ->
            if (sums[index][3] > 0) repeat(3) { channel -> centers[index][channel] = sums[index][channel] / sums[index][3] }
        }
    }
    // Two centers can round to the same color, so distinct may return fewer colors than requested.
    // Sorting by Rec. 709 relative luminance orders the swatches from dark to light.
    return centers
        .map { Color.rgb(it[0].roundToInt(), it[1].roundToInt(), it[2].roundToInt()) }
        .distinct()
        .sortedBy { 0.2126 * Color.red(it) + 0.7152 * Color.green(it) + 0.0722 * Color.blue(it) }
}

/**
 * Squared Euclidean distance; it is only compared or used in the seeding score, so the square root
 * is not needed.
 */
private fun DoubleArray.distance(other: DoubleArray): Double = indices.sumOf { (this[it] - other[it]).pow(2.0) }

/**
 * 渲染色卡位图：上方完整展示照片，下方放置色块与 HEX 色号，可选签名放在左下。
 */
internal fun renderCard(photo: Bitmap, colors: List<Int>, ratio: Float, signature: Bitmap?): Bitmap {
    val width = 1600
    // A fixed ratio sets the height directly: 16:9 gives 1600 / 1.778 = 900, 3:4 gives 2133. In
    // adaptive mode the photo's height at 1504 px wide is clamped to 400–2100 and 400 px are added
    // for the swatch band: a 4000 × 3000 photo gives 1128 + 400 = 1528.
    val height = if (ratio > 0f) (width / ratio).roundToInt() else {
        (photo.height * 1504f / photo.width).roundToInt().coerceIn(400, 2100) + 400
    }
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    canvas.drawColor(Color.rgb(248, 249, 246))
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    // The bottom 360 px are reserved for swatches, signature and footer; the photo is fitted
    // inside 1504 px by photoBottom without changing its aspect ratio.
    val photoBottom = height - 360f
    val scale = min(1504f / photo.width, photoBottom / photo.height)
    val displayWidth = photo.width * scale
    val displayHeight = photo.height * scale
    // The photo is centered horizontally and within the area above photoBottom, then shifted down
    // 48 px as a top margin. For a 4000 × 3000 photo on a 16:9 card, scale is min(0.376, 540 /
    // 3000 = 0.18), giving 720 × 540 drawn from y = 48 to 588.
    canvas.drawBitmap(
        photo,
        null,
        RectF((width - displayWidth) / 2f, (photoBottom - displayHeight) / 2f + 48f, (width + displayWidth) / 2f, (photoBottom + displayHeight) / 2f + 48f),
        paint
    )

    // With a signature the swatches start at 650 so they stay right of the signature box, which
    // spans x 64 to at most 564.
    val contentLeft = if (signature == null) 48f else 650f
    // Columns split the remaining width evenly: five colors without a signature get 1504 / 5 =
    // 300.8 px each and the radius cap of 62; six colors with a signature get 902 / 6 ≈ 150.3 px
    // and radius 150.3 × 0.32 ≈ 48.1.
    val cell = (width - contentLeft - 48f) / colors.size
    colors.forEachIndexed { index, color ->
        val x = contentLeft + cell * (index + .5f)
        paint.color = color
        canvas.drawCircle(x, height - 185f, min(62f, cell * .32f), paint)
        paint.color = Color.rgb(42, 56, 58)
        paint.typeface = Typeface.MONOSPACE
        paint.textSize = min(30f, cell / 4.6f)
        paint.textAlign = Paint.Align.CENTER
        // Masking with 0xffffff drops alpha so the code always has six hex digits; Locale.US keeps
        // the digits ASCII whatever the device locale.
        canvas.drawText(String.format(Locale.US, "#%06X", 0xffffff and color), x, height - 85f, paint)
    }

    signature?.let {
        // Fits the signature into a 500 × 160 box without distortion, centered vertically 190 px
        // above the bottom, level with the swatch circles at 185.
        val signatureScale = min(500f / it.width, 160f / it.height)
        val signatureWidth = it.width * signatureScale
        val signatureHeight = it.height * signatureScale
        // SRC_IN keeps the signature's alpha but paints every visible pixel in the dark text
        // color, so any ink color renders the same.
        paint.colorFilter = PorterDuffColorFilter(Color.rgb(42, 56, 58), PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(
            it,
            null,
            RectF(64f, height - 190f - signatureHeight / 2f, 64f + signatureWidth, height - 190f + signatureHeight / 2f),
            paint
        )
        // The filter must be cleared because the same Paint draws the footer text next.
        paint.colorFilter = null
    }

    // The footer resets alignment and typeface left over from the centered monospace hex labels.
    paint.textAlign = Paint.Align.LEFT
    paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    paint.textSize = 20f
    paint.color = Color.rgb(97, 116, 113)
    canvas.drawText("JALVOZO STUDIO / COLOR STUDY", 48f, height - 28f, paint)
    return output
}

@Composable
fun ColorCardScreen(onBack: () -> Unit, signatures: SignatureViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val signatureState by signatures.state.collectAsState()
    // Saveable choices survive recreation, while the bitmap and flags use plain remember; after
    // recreation the restored keys start the effect again, which redraws the card.
    var uri by rememberSaveable { mutableStateOf<String?>(null) }
    var count by rememberSaveable { mutableIntStateOf(5) }
    var ratioName by rememberSaveable { mutableStateOf("自适应") }
    var card by remember { mutableStateOf<Bitmap?>(null) }
    var includeSignature by rememberSaveable { mutableStateOf(false) }
    var choosingSignature by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf<SavedPhoto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // selectedInk is null whenever the switch is off, so the library's selection then neither
    // restarts nor affects rendering. signatureReady is false only when the switch is on and
    // either no bitmap is selected or the library is busy.
    val selectedInk = if (includeSignature) signatureState.selectedBitmap else null
    val signatureReady = !includeSignature || (selectedInk != null && !signatureState.busy)

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        if (it != null) uri = it.toString()
    }
    // Any change of these keys cancels the running render and starts a new one. saved and card are
    // cleared first so a stale preview or share button never sits beside new settings; while a
    // signature is still required the effect stops without rendering.
    LaunchedEffect(uri, count, ratioName, includeSignature, selectedInk, signatureState.busy) {
        val input = uri ?: return@LaunchedEffect
        busy = true
        saved = null
        card = null
        if (!signatureReady) {
            busy = false
            return@LaunchedEffect
        }
        try {
            // Decoding, extraction and drawing all run off the main thread; a photo that cannot be
            // decoded becomes an IllegalStateException whose message is shown. An unknown ratio
            // name falls back to 0f, the adaptive height.
            card = withContext(Dispatchers.IO) {
                val photo = context.contentResolver.openInputStream(Uri.parse(input)).use { BitmapFactory.decodeStream(it) }
                    ?: throw IllegalStateException("无法读取照片。")
                renderCard(photo, extractColors(photo, count), cardRatios[ratioName] ?: 0f, selectedInk)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            error = exception.message ?: "生成色卡失败"
        } finally {
            busy = false
        }
    }

    // The card is captured at call time, so later re-renders do not change what is saved. The
    // saving flag drops repeated taps until the write finishes; the screen's scope keeps the save
    // running across render restarts but cancels it when the screen leaves composition.
    fun saveCard() {
        val output = card ?: return
        if (saving) return
        saving = true
        scope.launch {
            try {
                saved = withContext(Dispatchers.IO) { colorCardSave(context, output) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                error = exception.message ?: "保存失败"
            } finally {
                saving = false
            }
        }
    }

    // Only launched below Android 10, where writing to shared storage needs
    // WRITE_EXTERNAL_STORAGE; a granted request continues straight into the save.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) saveCard() else error = "保存需要相册存储权限。"
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        StudioBackground()
        Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        StudioToolbar("色彩取样卡", onBack)
        Text("把照片的颜色留下来", style = MaterialTheme.typography.headlineSmall)
        Text("自动提取代表色，按明暗排列。色块与 HEX 色号随作品一起导出。", color = StudioPalette.muted)
        StudioAction(
            label = if (uri == null) "选择照片" else "更换照片",
            modifier = Modifier.fillMaxWidth(),
            primary = true,
            enabled = !busy && !saving
        ) { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only 4, 5 or 6 colors can be chosen; these chips lock while rendering, whereas the
            // ratio chips below stay usable and simply restart the render.
            for (value in 4..6) {
                FilterChip(
                    selected = count == value,
                    onClick = { count = value },
                    label = { Text("$value 色") },
                    enabled = !busy && !saving
                )
            }
        }
        Text("卡片比例", style = MaterialTheme.typography.titleSmall)
        cardRatios.keys.toList().chunked(3).forEach { rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                rowItems.forEach { item ->
                    FilterChip(
                        selected = ratioName == item,
                        onClick = { ratioName = item },
                        label = { Text(item) },
                        enabled = !saving
                    )
                }
            }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("加上签名", style = MaterialTheme.typography.titleMedium)
                Text("左下署名 · 右下圆形色卡", style = MaterialTheme.typography.bodySmall, color = StudioPalette.muted)
            }
            // Turning the switch on with no signature bitmap selected opens the picker at once;
            // until one is chosen signatureReady stays false and no card is drawn.
            Switch(
                checked = includeSignature,
                onCheckedChange = {
                    includeSignature = it
                    if (it && signatureState.selectedBitmap == null) choosingSignature = true
                },
                enabled = !saving
            )
        }
        if (includeSignature) {
            StudioAction(
                label = signatureState.selected?.name ?: "从签名库选择",
                modifier = Modifier.fillMaxWidth(),
                primary = false,
                enabled = !saving && !signatureState.busy
            ) { choosingSignature = true }
            Text("与签名水印共用签名库，色卡中统一使用深色墨迹。", color = StudioPalette.muted, style = MaterialTheme.typography.bodySmall)
            if (signatureState.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Explains why no card appears while the switch is on without a usable signature.
            if (!signatureReady) Text("请选择签名后生成色卡。", color = StudioPalette.muted)
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        card?.let { output ->
            Image(
                bitmap = output.asImageBitmap(),
                contentDescription = "照片与代表色色卡预览",
                modifier = Modifier.fillMaxWidth().aspectRatio(output.width.toFloat() / output.height)
            )
            Text(
                "PNG · ${output.width} × ${output.height} · 接近纯色的照片可能提取到较少颜色",
                color = StudioPalette.muted,
                style = MaterialTheme.typography.bodySmall
            )
            // Saving is blocked while a render is in progress as well as during another save.
            StudioAction(
                label = if (saving) "正在保存…" else "保存色卡",
                modifier = Modifier.fillMaxWidth(),
                primary = true,
                enabled = !saving && !busy
            ) {
                // From Android 10 on, the save proceeds without a permission request.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    saveCard()
                }
            }
        }
        saved?.let { result ->
            Text("已保存到相册", color = StudioPalette.accent)
            StudioAction("分享色卡", Modifier.fillMaxWidth()) {
                // A failure to start sharing becomes an error message rather than a crash.
                runCatching { RecentWorks.share(context, result.uri) }.onFailure { error = "无法打开分享应用。" }
            }
        }
        }
    }

    if (choosingSignature) {
        // The only button closes the dialog without changing the selection; picking a row closes
        // it through the callback passed to signatureAssetRow.
        AlertDialog(
            onDismissRequest = { choosingSignature = false },
            confirmButton = { TextButton(onClick = { choosingSignature = false }) { Text("取消") } },
            title = { Text("选择签名") },
            text = {
                if (signatureState.assets.isEmpty()) {
                    Text("暂无签名，请先在签名水印的签名库中添加。")
                } else {
                    // The height cap makes a long library scroll inside the dialog; rows are keyed
                    // by asset id so they keep their identity when the list changes.
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        items(signatureState.assets, key = { it.id }) { asset ->
                            signatureAssetRow(asset, signatures, signatureState) { choosingSignature = false }
                        }
                    }
                }
            }
        )
    }
    // Every failure on this screen ends up in this one dialog; dismissing it clears the message so
    // the next error can show.
    error?.let { AlertDialog(onDismissRequest = { error = null }, confirmButton = { TextButton(onClick = { error = null }) { Text("好") } }, text = { Text(it) }) }
}

/** Saves the rendered card as a PNG in the album and lists it in recent works (saveToAlbum does so only from Android 10). */
internal fun colorCardSave(context: Context, card: Bitmap): SavedPhoto {
    // A random UUID keeps repeated saves from sharing a temp file in the cache's exports folder.
    val file = File(context.cacheDir, "exports/Jalvozo_ColorCard_${UUID.randomUUID()}.png")
    file.parentFile?.mkdirs()
    try {
        // PNG is lossless, so the quality of 100 has no effect; a false return from compress is
        // turned into an IllegalStateException by check.
        file.outputStream().use { check(card.compress(Bitmap.CompressFormat.PNG, 100, it)) { "色卡编码失败。" } }
        // The resulting album entry is then recorded in recent works under the same title.
        return PhotoExporter(context).saveToAlbum(ExportedPhoto(file, card.width, card.height, PhotoFormat.PNG), "色彩取样卡")
            .also { RecentWorks.add(context, it.uri, it.name, "色彩取样卡") }
    } finally {
        // The temp file is deleted whether saving succeeded or threw, so it only has to exist
        // until saveToAlbum returns.
        file.delete()
    }
}

/** One signature of the library in the picker dialog; tapping selects it and closes the dialog. */
@Composable
internal fun signatureAssetRow(asset: SignatureAsset, signatures: SignatureViewModel, state: SignatureState, onSelected: () -> Unit) {
    // The current selection is marked with a check; clicks are ignored while the library is busy,
    // and the dialog closes only through the onSelected callback handed to select.
    Text(
        if (state.selected?.id == asset.id) "✓ ${asset.name}" else asset.name,
        Modifier.fillMaxWidth().clickable(enabled = !state.busy) { signatures.select(asset, onSelected) }.padding(vertical = 14.dp),
    )
}
