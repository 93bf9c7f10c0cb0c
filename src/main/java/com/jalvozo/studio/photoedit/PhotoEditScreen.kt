/*
 * Drives the photo editing screen for one photo. It opens the photo when the screen starts and
 * redraws from the model's state flow, showing a preview, preset filters, per-group adjustment
 * sliders, crop aspect and rotation controls, and a save button. Every edit builds a new
 * EditSettings from the current state and sends it through model.update, so the controls only read
 * settings back from state. Back, reset and export are blocked while the model is busy, and
 * unsaved changes open a confirmation dialog.
 */
package com.jalvozo.studio.photoedit

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jalvozo.studio.media.RecentWorks
import com.jalvozo.studio.photoedit.editing.Adjustment
import com.jalvozo.studio.photoedit.editing.AdjustmentGroup
import com.jalvozo.studio.photoedit.editing.BuiltInFilters
import com.jalvozo.studio.photoedit.editing.CropAspect
import com.jalvozo.studio.photoedit.editing.EditSettings
import com.jalvozo.studio.photoedit.editing.valueFor
import com.jalvozo.studio.photoedit.editing.withValue
import com.jalvozo.studio.ui.StudioSlider
import com.jalvozo.studio.ui.StudioToolbar
import com.jalvozo.studio.watermark.ui.GlassButton
import com.jalvozo.studio.watermark.ui.StudioBackdrop
import com.jalvozo.studio.watermark.ui.theme.ice
import com.jalvozo.studio.watermark.ui.theme.muted
import kotlin.math.roundToInt

@Composable
fun PhotoEditScreen(uri: String, model: PhotoEditViewModel, onBack: () -> Unit, onSign: (Uri) -> Unit) {
    val stateFlow = model.state
    val state by stateFlow.collectAsState()
    // The selected adjustment and group are saved as enum names and turned back into entries with
    // valueOf. The defaults "Exposure" and "Light" must therefore match real entry names, or
    // valueOf throws. showOriginal survives configuration changes.
    val context = LocalContext.current; var adjustmentName by rememberSaveable { mutableStateOf("Exposure") }; var groupName by rememberSaveable { mutableStateOf("Light") }; var showOriginal by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so an open discard prompt is lost when the activity is recreated.
    var discard by remember { mutableStateOf(false) }
    val adjustment = Adjustment.valueOf(adjustmentName)
    // Back does nothing while busy. Otherwise it asks to confirm only when the settings differ
    // from a fresh EditSettings() and no copy has been saved yet. For example, after one rotation
    // with saved == null, the dialog opens. Once an export has set saved, back leaves directly.
    fun backWithGuard() { if (!state.busy) { if (state.settings != EditSettings() && state.saved == null) discard = true else onBack() } }
    // Routes system back through the same guard the toolbar uses.
    BackHandler { backWithGuard() }
    // Keyed on uri, so the photo is reopened only when uri changes, not on every recomposition.
    LaunchedEffect(uri) { model.open(uri) }
    // If the storage permission is granted, the export runs. If it is refused, an error message is
    // shown instead.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) model.export() else model.reportError("保存照片需要存储权限。") }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { StudioBackdrop()
        LazyColumn(Modifier.fillMaxSize().safeDrawingPadding(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Reset sends default settings and is disabled while busy.
            item { StudioToolbar("照片编辑", ::backWithGuard, "重置", !state.busy) { model.update(EditSettings()) } }
            item {
                // Switches between the photo's own preview and the rendered preview. If the chosen
                // bitmap is null, a spinner or a load-failure message appears instead.
                val bitmap = if (showOriginal) state.photo?.preview else state.preview
                if (bitmap != null) Image(bitmap.asImageBitmap(), "照片编辑预览", Modifier.fillMaxWidth().height(320.dp), contentScale = ContentScale.Fit)
                else Box(Modifier.fillMaxWidth().height(260.dp), contentAlignment = Alignment.Center) { if (state.busy) CircularProgressIndicator() else Text("照片未能加载") }
                // A progress bar shows during background rendering as well as busy work.
                if (state.rendering || state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                TextButton(onClick = { showOriginal = !showOriginal }) { Text(if (showOriginal) "查看编辑效果" else "对比原图") }
            }
            // The editing controls appear only once a photo has loaded.
            if (state.photo != null) {
                // A chip counts as selected when its id equals settings.filterId. Tapping it
                // applies the preset on top of the current settings.
                item { Text("本地滤镜", style = MaterialTheme.typography.titleMedium); Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { BuiltInFilters.presets.forEach { preset -> FilterChip(selected = state.settings.filterId == preset.id, onClick = { model.update(state.settings.applyPreset(preset)) }, label = { Text(preset.name) }, enabled = !state.busy) } } }
                // Picking a group also selects the first adjustment in that group, so the slider
                // never points outside the shown group. first() throws if a group has no
                // adjustments.
                item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { AdjustmentGroup.entries.forEach { item -> FilterChip(selected = groupName == item.name, onClick = { groupName = item.name; adjustmentName = Adjustment.entries.first { it.group == item }.name }, label = { Text(item.label) }) } }
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Adjustment.entries.filter { it.group.name == groupName }.forEach { option -> FilterChip(selected = adjustment == option, onClick = { adjustmentName = option.name }, label = { Text(option.label) }) } }
                    Text("${adjustment.label}  ${valueFor(state.settings, adjustment)}", color = ice)
                    // Slider values are rounded before being stored. For example, 12.6 becomes 13
                    // and is written through withValue. The range comes from the selected
                    // adjustment's minimum and maximum.
                    StudioSlider(valueFor(state.settings, adjustment), { model.update(withValue(state.settings, adjustment, it.roundToInt())) }, valueRange = adjustment.minimum..adjustment.maximum, enabled = !state.busy)
                }
                item { Text("裁剪与旋转", style = MaterialTheme.typography.titleMedium); Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { CropAspect.entries.forEach { aspect -> FilterChip(selected = state.settings.cropAspect == aspect, onClick = { model.update(state.settings.copy(cropAspect = aspect)) }, label = { Text(aspect.label) }, enabled = !state.busy) } }
                    // Rotation steps by 90° and wraps around: 270 + 90 = 360, and 360 % 360 = 0.
                    TextButton({ model.update(state.settings.copy(rotationDegrees = (state.settings.rotationDegrees + 90) % 360)) }, enabled = !state.busy) { Text("旋转 90°") }
                    Text("按画面中心裁剪。导出 JPG 副本，长边最多 4096 像素。", color = muted, style = MaterialTheme.typography.bodySmall)
                }
                // The label changes to "saving" while busy, and the button is disabled until the
                // work finishes.
                item { val label = if (state.busy) "正在保存…" else "保存副本"; GlassButton(label, Modifier.fillMaxWidth(), true, enabled = !state.busy) {
                    // Android 9 and older need the legacy storage permission before writing the copy
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) else model.export()
                } }
                // Shown after a successful export. It displays the saved size and passes the saved
                // copy's uri on to the signing flow.
                state.saved?.let { saved -> item { Text("已保存 · ${saved.width} × ${saved.height}", color = ice); GlassButton("继续加签名", Modifier.fillMaxWidth()) { onSign(saved.uri) }; TextButton({
                    // Any exception from opening the share sheet is caught and shown as an error
                    // instead of crashing the screen.
                    runCatching { RecentWorks.share(context, saved.uri) }.onFailure { model.reportError("无法打开分享应用。") }
                }) { Text("分享副本") } } }
            }
        }
    }
    // Dismissing or confirming the dialog clears the error in the model, which hides the dialog.
    state.error?.let { AlertDialog(onDismissRequest = model::clearError, confirmButton = { TextButton(model::clearError) { Text("知道了") } }, text = { Text(it) }) }
    // Confirming clears the flag and then leaves the screen. "Continue editing" only closes the
    // dialog.
    if (discard) AlertDialog(onDismissRequest = { discard = false }, confirmButton = { TextButton({ discard = false; onBack() }) { Text("放弃") } }, dismissButton = { TextButton({ discard = false }) { Text("继续编辑") } }, title = { Text("放弃编辑？") }, text = { Text("废弃尚未保存的编辑参数？") })
}
