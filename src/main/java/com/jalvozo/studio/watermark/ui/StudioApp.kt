/*
 * Hosts the watermark tool as one composable that picks a screen from a saveable route string and
 * reads four view models' state flows. The watermark settings live here as a saveable
 * PhotoExportRequest. Their photo and signature slots are filled only in the copy passed to
 * photos.export or batch.start. Moving between screens goes through open, which can record a
 * return route. Every back press, toolbar or system, goes through StudioAppBack into back, which
 * reads the state holders when it runs and sends the user to the recorded route or asks first.
 * Messages from all four view models share one snackbar host and are consumed once shown, and the
 * name and discard dialogs are drawn after the page box, so they sit above it.
 */
package com.jalvozo.studio.watermark.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jalvozo.studio.watermark.photo.BatchState
import com.jalvozo.studio.watermark.photo.BatchStudioViewModel
import com.jalvozo.studio.watermark.photo.PhotoExportRequest
import com.jalvozo.studio.watermark.photo.PhotoExporter
import com.jalvozo.studio.watermark.photo.PhotoFormat
import com.jalvozo.studio.watermark.photo.PhotoState
import com.jalvozo.studio.watermark.photo.PhotoViewModel
import com.jalvozo.studio.watermark.photo.WatermarkPose
import com.jalvozo.studio.watermark.photo.WatermarkPreset
import com.jalvozo.studio.watermark.signature.ExtractionState
import com.jalvozo.studio.watermark.signature.ExtractionViewModel
import com.jalvozo.studio.watermark.signature.SignatureAsset
import com.jalvozo.studio.watermark.signature.SignatureState
import com.jalvozo.studio.watermark.signature.SignatureViewModel
import com.jalvozo.studio.watermark.ui.theme.muted
import java.util.UUID
import kotlin.math.roundToInt

/**
 * The signature watermark tool. Its inner routes: "home" (watermark one photo), "library", "create"
 * (handwriting), "source" (extract from a photo), "batch" and "presets".
 */
@Composable
fun StudioApp(
    signatures: SignatureViewModel,
    photos: PhotoViewModel,
    extraction: ExtractionViewModel,
    batch: BatchStudioViewModel,
    onBack: () -> Unit,
    pendingUri: String?,
    onPendingConsumed: () -> Unit,
) {
    // Context for permission checks and for starting the share chooser.
    val context = LocalContext.current
    // These stay State holders rather than values, because StudioAppBack must read them when back
    // runs, not when the page was composed.
    val signatureState = signatures.state.collectAsState()
    val photoState = photos.state.collectAsState()
    val extractionState = extraction.state.collectAsState()
    val batchState = batch.state.collectAsState()
    val presets by batch.presets.collectAsState()
    val batchMessage by batch.message.collectAsState()
    // Starts at "home"; the when below sends "home" and any unknown value to the else page.
    val route = rememberSaveable { mutableStateOf("home") }
    // True while the extraction discard dialog is open; back sets it, and the dialog's dismiss
    // resets it.
    val discardExtraction = rememberSaveable { mutableStateOf(false) }
    // Same role for the handwriting draft dialog.
    val showDiscard = rememberSaveable { mutableStateOf(false) }
    // Return routes written by open: leaving "create", "source" or "presets" goes back to whatever
    // route each one holds.
    val createSource = rememberSaveable { mutableStateOf("library") }
    val source = rememberSaveable { mutableStateOf("library") }
    // presetsSource is either "home" or "batch", the two pages whose toolbar action opens presets.
    val presetsSource = rememberSaveable { mutableStateOf("home") }
    // The current watermark settings; photo and signature are filled in when a job starts, so only
    // the rest survives recreation.
    var settings by rememberSaveable(stateSaver = listSaver({ listOf(it.pose.x, it.pose.y, it.pose.width, it.opacity, it.ink, it.format, it.quality) }, {
        // Restores by index, so the order must match the save list above: x, y, width, opacity,
        // ink, format, quality; photo and signature come back null.
        PhotoExportRequest(null, null, WatermarkPose(it[0] as Float, it[1] as Float, it[2] as Float), it[3] as Float, it[4] as Int, it[5] as PhotoFormat, it[6] as Int)
    })) { mutableStateOf(PhotoExportRequest(null, null, WatermarkPose(), 0.9f, 2, PhotoFormat.JPG, 95)) }
    // Held with remember only, so a configuration change forgets the asset and the rename dialog
    // closes.
    var renaming by remember { mutableStateOf<SignatureAsset?>(null) }
    var presetName by rememberSaveable { mutableStateOf("") }
    // One host for all messages; showStudioSnackbar suspends until dismissal, so messages from
    // different view models wait their turn.
    val snackbar = remember { SnackbarHostState() }
    // Plain values read on each recomposition; the pages below use these, while back uses the
    // holders.
    val signature = signatureState.value
    val photo = photoState.value
    val extracted = extractionState.value
    val batchJob = batchState.value

    // With a holder, open stores the current route before switching. For example, open("presets",
    // presetsSource) from "batch" sets presetsSource to "batch", so leaving presets lands on
    // batch. Without one, nothing is recorded.
    fun open(next: String, from: MutableState<String>? = null) { from?.value = route.value; route.value = next }

    // One picker serves the single-image picks; the route tells whose pick it is.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) when (route.value) {
            "library" -> signatures.importPng(uri)
            "source" -> extraction.importPhoto(uri) {}
            else -> photos.importPhoto(uri) {}
        }
    }
    // The picked list goes straight to batch.select; the multiple-media contract returns an empty
    // list when the user cancels.
    val batchPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { batch.select(it) }
    // CreateDocument yields null on cancel, and then nothing is exported; the suggested file name
    // comes from the launch call on the source page.
    val document = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { it?.let(extraction::exportPng) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Only a denial reports anything, and it goes through photos even when the batch page
        // asked; a grant leaves the save for the user to repeat.
        if (!it) photos.reportMessage("保存需要相册存储权限。")
    }
    // Below Android 10 the album needs the storage permission; once granted, the user saves again.
    fun withStorage(save: () -> Unit) {
        // From Android 10 on, save runs at once; below that, it runs only if the permission is
        // already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else save()
    }
    // Defaults to any image; the library page narrows it to PNG, and the result is routed by the
    // route at return time.
    fun pick(request: ActivityResultContracts.PickVisualMedia.VisualMediaType = ActivityResultContracts.PickVisualMedia.ImageOnly) =
        picker.launch(PickVisualMediaRequest(request))

    // A photo handed over from another tool is imported once.
    LaunchedEffect(pendingUri) {
        // onPendingConsumed runs right after the import call, so the caller can drop the URI; the
        // effect, keyed on it, then re-runs with null and does nothing.
        if (pendingUri != null) { photos.importPhoto(Uri.parse(pendingUri)) {}; onPendingConsumed() }
    }
    // Each message is shown, then consumed.
    LaunchedEffect(signature.message) { signature.message?.let { showStudioSnackbar(snackbar, it); signatures.consumeMessage() } }
    // Each effect is keyed on its message. A new message that arrives while one is showing cancels
    // the old coroutine before its consume call, and the new run shows and consumes the newer
    // text.
    LaunchedEffect(photo.message) { photo.message?.let { showStudioSnackbar(snackbar, it); photos.consumeMessage() } }
    LaunchedEffect(extracted.message) { extracted.message?.let { showStudioSnackbar(snackbar, it); extraction.consumeMessage() } }
    LaunchedEffect(batchMessage) { batchMessage?.let { showStudioSnackbar(snackbar, it); batch.consumeMessage() } }
    LaunchedEffect(photo.share) {
        // Returns early when nothing waits to be shared, including right after consumeShare clears
        // it.
        val share = photo.share ?: return@LaunchedEffect
        // runCatching also covers a device where no activity can take the chooser; the failure
        // becomes a snackbar message.
        runCatching { context.startActivity(Intent.createChooser(PhotoExporter.shareIntent(share), "分享签名照片")) }
            .onFailure { photos.reportMessage("无法打开分享应用。") }
        // Runs on success and failure alike, so the same share request never opens the chooser
        // twice.
        photos.consumeShare()
    }
    // On home the app's own handler leaves the tool.
    BackHandler(route.value != "home", StudioAppBack(signatureState, photoState, extractionState, batchState, route, discardExtraction, showDiscard, createSource, source, presetsSource))

    // Box layers: the backdrop first, the routed page over it, the snackbar host last, so it draws
    // on top at the bottom edge.
    Box(Modifier.fillMaxSize()) {
        StudioBackdrop()
        // Only the else page (home) hands the toolbar back to onBack, leaving the tool; every
        // other page uses StudioAppBack.
        when (route.value) {
            "library" -> StudioPage("签名库", StudioAppBack(signatureState, photoState, extractionState, batchState, route, discardExtraction, showDiscard, createSource, source, presetsSource)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Records "library" as the place to return to when leaving handwriting.
                    GlassButton("手写", Modifier.weight(1f), enabled = !signature.busy) { open("create", createSource) }
                    // The route is "library" while the picker is open, so the result goes to
                    // signatures.importPng.
                    GlassButton("导入 PNG", Modifier.weight(1f), enabled = !signature.busy) { pick(ActivityResultContracts.PickVisualMedia.SingleMimeType("image/png")) }
                    // Not gated on signature.busy, unlike its neighbours, because it only changes
                    // route.
                    GlassButton("提取", Modifier.weight(1f)) { open("source", source) }
                }
                when {
                    // Order matters: loadFailed is shown only after loading has finished.
                    !signature.loaded -> Text("读取中…", color = muted)
                    signature.loadFailed -> GlassButton("重新读取", Modifier.fillMaxWidth(), onClick = signatures::reload)
                }
                // select is given the back action as its callback; run from "library", back sets
                // the route to "home".
                SignatureCards(signature.assets, signatures, signature.busy,
                    onSelect = { signatures.select(it, StudioAppBack(signatureState, photoState, extractionState, batchState, route, discardExtraction, showDiscard, createSource, source, presetsSource)) },
                    onRename = { renaming = it },
                    onDelete = { signatures.delete(it) {} })
            }
            "create" -> StudioPage("手写签名", StudioAppBack(signatureState, photoState, extractionState, batchState, route, discardExtraction, showDiscard, createSource, source, presetsSource),
                "保存", signature.strokes.isNotEmpty() && !signature.busy, signatures::prepareHandwritten) {
                // The save action in this page's toolbar needs at least one stroke, and
                // prepareHandwritten starts the pending flow handled by the name dialog below.
                HandwritingCanvas(signatures, signature)
                // Pen width runs from 3 to 24, and the label shows it rounded, e.g. 7.6 shows as
                // 8.
                ValueSlider("笔画粗细", "${signature.penWidth.roundToInt()}", signature.penWidth, PenWidthSetter(signatures), 3f..24f)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Undo and clear need strokes; redo needs the redo list, so it stays usable
                    // after a clear only if that list still holds entries.
                    GlassButton("撤销", Modifier.weight(1f), enabled = signature.strokes.isNotEmpty(), onClick = signatures::undo)
                    GlassButton("重做", Modifier.weight(1f), enabled = signature.redo.isNotEmpty(), onClick = signatures::redo)
                    GlassButton("清空", Modifier.weight(1f), enabled = signature.strokes.isNotEmpty(), onClick = signatures::clearDraft)
                }
            }
            "source" -> StudioPage("从照片提取", StudioAppBack(signatureState, photoState, extractionState, batchState, route, discardExtraction, showDiscard, createSource, source, presetsSource)) {
                // The third argument is true only before a photo is chosen; the result of pick
                // goes to extraction.importPhoto because the route is "source".
                GlassButton(if (extracted.source == null) "选择照片" else "更换照片", Modifier.fillMaxWidth(), extracted.source == null, enabled = !extracted.loading) { pick() }
                if (extracted.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                ExtractionControls(extraction, extracted)
                // Copied to a local so the null checks below hold when the lambdas run.
                val result = extracted.result
                if (extracted.source != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GlassButton("用作签名", Modifier.weight(1f), true, enabled = result != null && !signature.busy) {
                        // Checked again inside the click, since the enabled flag and the lambda
                        // are evaluated at different times.
                        if (result != null) signatures.prepareExtracted(result, extracted.reducedSource)
                    }
                    // Suggests a file name; the chosen document URI comes back through the
                    // document launcher to extraction.exportPng.
                    GlassButton("导出透明 PNG", Modifier.weight(1f), enabled = result != null && !extracted.exporting) { document.launch("签名.png") }
                }
            }
            "batch" -> StudioPage("批量处理", StudioAppBack(signatureState, photoState, extractionState, batchState, route, discardExtraction, showDiscard, createSource, source, presetsSource),
                "预设", !batchJob.busy, { open("presets", presetsSource) }) {
                Text("一次最多 20 张，使用当前签名、位置和导出设置。", color = muted)
                // Re-picking replaces the selection through batch.select and is blocked while a
                // run or a load is in progress.
                GlassButton(if (batchJob.uris.isEmpty()) "选择照片" else "重新选择", Modifier.fillMaxWidth(), batchJob.uris.isEmpty(), enabled = !batchJob.busy && !batchJob.loading) {
                    batchPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                if (batchJob.uris.isNotEmpty()) {
                    Text("已选择 ${batchJob.uris.size} 张，预览第一张", style = MaterialTheme.typography.titleMedium)
                    // Previews the first picked image with the current pose, opacity and ink; it
                    // is not editable here, so the pose is changed only on home.
                    PhotoCanvas(batchJob.photo, signature.selectedBitmap, settings.pose, settings.opacity, settings.ink)
                }
                batchJob.message?.let { Text(it, color = muted) }
                if (batchJob.busy) {
                    Text("正在处理 ${batchJob.progress} / ${batchJob.uris.size}")
                    // Progress as a fraction of the picked count, e.g. 5 done of 20 gives 0.25.
                    LinearProgressIndicator({ batchJob.progress.toFloat() / batchJob.uris.size }, Modifier.fillMaxWidth())
                    // Stays disabled once stopping is set, so stop is requested once.
                    GlassButton(if (batchJob.stopping) "正在停止…" else "停止", Modifier.fillMaxWidth(), enabled = !batchJob.stopping, onClick = batch::stop)
                } else if (batchJob.uris.isNotEmpty()) GlassButton("开始处理", Modifier.fillMaxWidth(), true, enabled = !batchJob.loading) {
                    // Only the signature is filled in; each image comes from the batch's own URIs,
                    // so photo stays null.
                    withStorage { batch.start(settings.copy(signature = signature.selectedBitmap)) }
                }
                // Each result line shows the saved width and height, or the error when nothing was
                // saved.
                batchJob.results.forEach { Text("${it.name} · ${it.saved?.let { saved -> "已保存 ${saved.width} × ${saved.height}" } ?: it.error}") }
                // Counts successes against everything picked, e.g. 18 of 20 when two failed.
                if (batchJob.done) Text("完成 ${batchJob.results.count { it.saved != null }} / ${batchJob.uris.size} 张", color = muted)
            }
            "presets" -> StudioPage("水印预设", StudioAppBack(signatureState, photoState, extractionState, batchState, route, discardExtraction, showDiscard, createSource, source, presetsSource)) {
                Text("保存当前的位置、不透明度、墨色、格式、质量和签名。", color = muted)
                // isError flags only names longer than 40 characters after trimming; an empty name
                // is not marked but still cannot be saved.
                OutlinedTextField(presetName, { presetName = it }, Modifier.fillMaxWidth(), label = { Text("预设名称") },
                    isError = presetName.trim().length > 40, singleLine = true, shape = RoundedCornerShape(12.dp))
                GlassButton("保存当前设置", Modifier.fillMaxWidth(), true, enabled = presetName.trim().length in 1..40) {
                    // A fresh random id each time, so two presets can share a name; the signature
                    // id is null when no library signature is selected, that is, when the sample
                    // is in use.
                    batch.savePreset(WatermarkPreset(UUID.randomUUID().toString(), presetName.trim(), signature.selected?.id,
                        settings.pose, settings.opacity, settings.ink, settings.format, settings.quality)) { presetName = "" }
                }
                if (presets.isEmpty()) Text("暂无预设", color = muted)
                presets.forEach { preset ->
                    GlassPanel(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp)) {
                            Text(preset.name, style = MaterialTheme.typography.titleMedium)
                            // ink indexes inkNames, and opacity shows as a percentage, e.g. 0.9
                            // becomes 90%.
                            Text("${inkNames[preset.ink]} · ${(preset.opacity * 100).roundToInt()}% · ${preset.format.name} ${preset.quality}", color = muted)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                GlassButton("应用", Modifier.weight(1f), true) {
                                    // Replaces the five saved fields and keeps everything else in
                                    // settings.
                                    settings = settings.copy(pose = preset.pose, opacity = preset.opacity, ink = preset.ink, format = preset.format, quality = preset.quality)
                                    // The preset's signature is selected only while it is still in the library.
                                    val asset = signature.assets.find { it.id == preset.signatureId }
                                    // There are three cases: a found asset is selected; a null id
                                    // restores the sample signature; an id no longer in the
                                    // library leaves the current signature as it is.
                                    if (asset != null) signatures.select(asset) {} else if (preset.signatureId == null) signatures.useDemo()
                                    // Returns to home or batch, whichever opened presets.
                                    route.value = presetsSource.value
                                }
                                GlassButton("删除", Modifier.weight(1f)) { batch.deletePreset(preset) }
                            }
                        }
                    }
                }
            }
            else -> StudioPage("签名水印", onBack, "预设", !photo.busy, { open("presets", presetsSource) }) {
                // The only editable canvas: dragging and pinching write the new pose into
                // settings.
                PhotoCanvas(photo.photo, signature.selectedBitmap, settings.pose, settings.opacity, settings.ink, editable = true) { settings = settings.copy(pose = it) }
                Text(if (photo.photo == null) "示例照片预览 · 拖动签名移动，双指缩放" else "${photo.photo.width} × ${photo.photo.height} · 拖动签名移动，双指缩放", color = muted)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // On this page the picker result goes to photos.importPhoto via the else
                    // branch.
                    GlassButton(if (photo.photo == null) "选择照片" else "更换照片", Modifier.weight(1f), enabled = !photo.busy) { pick() }
                    // Opened without a holder, so leaving the library always returns home.
                    GlassButton("签名库", Modifier.weight(1f)) { open("library") }
                }
                Text("当前签名：${signature.selected?.name ?: "示例签名"}")
                // Opacity is limited to 0.1..1, so the mark never becomes fully invisible.
                ValueSlider("不透明度", "${(settings.opacity * 100).roundToInt()}%", settings.opacity, { settings = settings.copy(opacity = it) }, 0.1f..1f)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The index in inkNames is the stored ink value, so the selected button is the
                    // one whose index equals settings.ink.
                    inkNames.forEachIndexed { ink, name -> GlassButton(name, Modifier.weight(1f), settings.ink == ink) { settings = settings.copy(ink = ink) } }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One button per PhotoFormat entry.
                    PhotoFormat.entries.forEach { format -> GlassButton(format.name, Modifier.weight(1f), settings.format == format) { settings = settings.copy(format = format) } }
                }
                if (settings.format == PhotoFormat.JPG) {
                    // Shown only for JPG, but quality is kept when another format is picked; the
                    // slider spans 70..100 and rounds to an Int.
                    ValueSlider("JPEG 质量", "${settings.quality}", settings.quality.toFloat(), { settings = settings.copy(quality = it.roundToInt()) }, 70f..100f)
                }
                photo.progress?.let { Text(it, color = muted); LinearProgressIndicator(Modifier.fillMaxWidth()) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Saving to the album goes through withStorage; the second export argument is
                    // true for save and false for share.
                    GlassButton("保存到相册", Modifier.weight(1f), true, enabled = !photo.busy) {
                        withStorage { photos.export(settings.copy(photo = photo.photo, signature = signature.selectedBitmap), true) }
                    }
                    GlassButton("分享", Modifier.weight(1f), enabled = !photo.busy) {
                        // Sharing skips the storage check; its result comes back as photo.share
                        // and is handled by the share effect above.
                        photos.export(settings.copy(photo = photo.photo, signature = signature.selectedBitmap), false)
                    }
                }
                // Opened without a holder, so back from batch returns home.
                GlassButton("批量处理", Modifier.fillMaxWidth()) { open("batch") }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).safeDrawingPadding())
    }

    // A pending signature from handwriting or extraction is named here. On save, a finished
    // extraction is cleared so back does not ask to discard it, and the route moves to the
    // library.
    signature.pending?.let { pending ->
        SignatureNameDialog("保存${signature.pendingOrigin}签名", "${signature.pendingOrigin}签名", signature.busy, pending, DismissPendingAction(signatures)) { name ->
            signatures.savePending(name) {
                // A saved extraction leaves nothing to discard.
                if (route.value == "source") extraction.clear()
                route.value = "library"
            }
        }
    }
    // The dialog closes only in rename's callback or on cancel.
    renaming?.let { asset ->
        SignatureNameDialog("重命名签名", asset.name, signature.busy, onCancel = { renaming = null }) { signatures.rename(asset, it) { renaming = null } }
    }
    // DiscardDialog dismisses first, then clears the draft and returns to the route recorded when
    // handwriting was opened.
    if (showDiscard.value) DiscardDialog("放弃手写草稿？", "未保存的笔画将被清除。", { showDiscard.value = false }) {
        signatures.clearDraft(); route.value = createSource.value
    }
    // Clearing the extraction first means the next back from "source" no longer finds a source to
    // ask about.
    if (discardExtraction.value) DiscardDialog("放弃提取结果？", "当前照片和提取设置将被清除。", { discardExtraction.value = false }) {
        extraction.clear(); route.value = source.value
    }
}

/**
 * The order fixes the stored ink numbers, so reordering changes how saved presets and settings
 * look.
 */
private val inkNames = listOf("浅色", "黑色", "原色")

/**
 * Back inside the tool. Leaving a handwriting draft or an extraction asks first; nothing moves while
 * a photo is imported or saved, a batch runs or a PNG is exported.
 */
fun back(
    signatureState: State<SignatureState>,
    photoState: State<PhotoState>,
    extractionState: State<ExtractionState>,
    batchState: State<BatchState>,
    route: MutableState<String>,
    discardExtraction: MutableState<Boolean>,
    showDiscard: MutableState<Boolean>,
    createSource: MutableState<String>,
    source: MutableState<String>,
    presetsSource: MutableState<String>,
) {
    // When this returns early the BackHandler is still enabled, so the system back is consumed and
    // nothing happens; signature.busy and extraction loading are not checked here.
    if (photoState.value.busy || batchState.value.busy || extractionState.value.exporting) return
    // From "create" and "source", back asks only when there is work to lose; otherwise it returns
    // to the recorded route.
    when (route.value) {
        "create" -> if (signatureState.value.strokes.isNotEmpty()) showDiscard.value = true else route.value = createSource.value
        "source" -> if (extractionState.value.source != null) discardExtraction.value = true else route.value = source.value
        "presets" -> route.value = presetsSource.value
        else -> route.value = "home"
    }
}
