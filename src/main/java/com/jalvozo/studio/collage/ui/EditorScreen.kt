/*
 * Shows the collage editor: a preview sized to the chosen ratio, a row of actions for the selected
 * photo, save progress with follow-up actions, and a draggable tool panel for template, ratio and
 * gap. EditorScreen holds all editing state and passes it down. CollagePreview turns template
 * cells into pixel placements. Each PhotoCell decodes its photo, draws it covering its cell, and
 * writes pinch and drag results into the shared photoTransforms map. Taps set selectedPhotoIndex,
 * and the action row, the replace picker and the gesture handler read it. Saving goes through
 * RequestSaveAction, which receives the same state the preview draws from.
 */
package com.jalvozo.studio.collage.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvozo.studio.collage.export.CollageExporter
import com.jalvozo.studio.collage.export.GallerySaver
import com.jalvozo.studio.collage.model.CollageRatio
import com.jalvozo.studio.collage.model.CollageStyle
import com.jalvozo.studio.collage.model.CollageTemplate
import com.jalvozo.studio.collage.model.PhotoTransform
import com.jalvozo.studio.collage.model.supportedCollageRatios
import com.jalvozo.studio.collage.model.templatesForPhotoCount
import com.jalvozo.studio.collage.ui.components.GlassPanel
import com.jalvozo.studio.collage.ui.theme.geyiTextSecondary
import com.jalvozo.studio.ui.StudioAction
import com.jalvozo.studio.ui.StudioPalette
import com.jalvozo.studio.ui.StudioSlider
import com.jalvozo.studio.ui.StudioToolbar
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Height of the open tool panel's content; the panel drags between 0 and this.
 */
private val ToolPanelHeight = 220.dp

/**
 * Tool 0 holds the template grid, which CollageGestureHandler lets scroll down before the panel
 * collapses.
 */
private val tools = listOf("模板", "比例", "间距")

/**
 * selectedPhotoUris is indexed by cell, so onUpdatePhotoUri receives a cell index and the new uri.
 * onSign receives the uri held in savedUri.
 */
@Composable
fun EditorScreen(
    contentPadding: PaddingValues,
    selectedPhotoUris: List<String>,
    snackbarHostState: SnackbarHostState,
    onUpdatePhotoUri: (Int, Uri) -> Unit,
    onSign: (Uri) -> Unit,
    onBack: () -> Unit,
    onBackToHome: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Recomputed only when the photo count changes, so the list keeps its identity across
    // recompositions; the template state below uses it as its key.
    val templates = remember(selectedPhotoUris.size) { templatesForPhotoCount(selectedPhotoUris.size) }
    // The choices survive recreation: template and ratio by id, the rest by their values.
    var selectedTemplate by rememberSaveable(templates, stateSaver = Saver({ it.id }, { id: String -> templates.first { it.id == id } })) {
        // Because the state is keyed on templates, a change in photo count resets the choice to
        // the first template of the new list. On restore, the saved id is looked up in the current
        // list.
        mutableStateOf(templates.first())
    }
    var selectedRatio by rememberSaveable(stateSaver = Saver({ it.id }, { id: String -> supportedCollageRatios.first { it.id == id } })) {
        // Restored by matching the saved id in supportedCollageRatios; the first entry is the
        // default.
        mutableStateOf(supportedCollageRatios.first())
    }
    // Saved as [spacingPercent, flag]. For example, a 4% black gap saves as [4, 1] and restores as
    // CollageStyle(4, true).
    var collageStyle by rememberSaveable(stateSaver = listSaver({ listOf(it.spacingPercent, if (it.blackSpacing) 1 else 0) }, { CollageStyle(it[0], it[1] == 1) })) {
        mutableStateOf(CollageStyle())
    }
    // Each entry saves as five floats [index, zoom, offsetX, offsetY, turns], so cell 2 at zoom
    // 1.5 with one turn becomes [2, 1.5, 0, 0, 1]. Index and turns are converted back to Int on
    // restore. A cell with no entry draws with the default PhotoTransform().
    val photoTransforms = rememberSaveable(saver = listSaver(
        { map -> map.map { (index, it) -> floatArrayOf(index.toFloat(), it.zoom, it.offsetX, it.offsetY, it.clockwiseQuarterTurns.toFloat()) } },
        { items -> mutableStateMapOf(*items.map { it[0].toInt() to PhotoTransform(it[1], it[2], it[3], it[4].toInt()) }.toTypedArray()) }
    )) { mutableStateMapOf<Int, PhotoTransform>() }
    // -1 means no photo is selected, and every reader checks for at least 0 before using the value
    // as a cell index. This uses plain remember, so unlike the choices above the selection is not
    // saved across recreation.
    val selectedPhotoIndex = remember { mutableIntStateOf(-1) }
    val selectedTool = remember { mutableIntStateOf(0) }
    // 1 is fully open and 0 fully closed; the tool content's height is ToolPanelHeight times this
    // value.
    val panelProgress = remember { mutableFloatStateOf(1f) }
    val settleJob = remember { mutableStateOf<Job?>(null) }
    val gridState = rememberLazyGridState()
    val saving = remember { mutableStateOf(false) }
    val savedUri = remember { mutableStateOf<Uri?>(null) }
    val saveProgress = remember { mutableStateOf<SaveProgress?>(null) }
    // For example, 220 dp at density 2.5 gives a 550 px drag range. A new value builds a new
    // handler and restarts the panel's pointer input, which is keyed on it.
    val dragRangePx = with(LocalDensity.current) { ToolPanelHeight.toPx() }
    // Remembered, so a recomposition during a drag does not restart the gesture.
    val panelGestures = remember(dragRangePx) {
        CollageGestureHandler(gridState, dragRangePx, coroutineScope, selectedPhotoIndex, panelProgress, selectedTool, settleJob)
    }

    // The new photo takes the selected cell and starts untransformed; one already in the collage is
    // ignored, since the photo list holds each uri once.
    val replacePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val index = selectedPhotoIndex.intValue
        // A null uri means the picker was cancelled, and index -1 means no cell is selected.
        if (uri != null && index >= 0 && uri.toString() !in selectedPhotoUris) {
            onUpdatePhotoUri(index, uri)
            // Dropping the stored transform makes the new photo start at the default zoom, offset
            // and turn.
            photoTransforms.remove(index)
        }
    }
    // Declared before the permission launcher so its callback can call save, but assigned after
    // it, because RequestSaveAction takes the launcher. The callback reads the variable only when
    // a result arrives, by which time it is set.
    lateinit var save: RequestSaveAction
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) save() else coroutineScope.launch { snackbarHostState.showSnackbar("保存到相册需要存储权限") }
    }
    // Rebuilt on every recomposition, so it always carries the current ratio, template, style and
    // photo list.
    save = RequestSaveAction(
        context, storagePermission, selectedPhotoUris, selectedRatio, selectedTemplate, collageStyle, coroutineScope,
        saving, photoTransforms, savedUri, saveProgress, snackbarHostState, GallerySaver::save
    )

    Column(modifier = Modifier.fillMaxSize().padding(contentPadding)) {
        // The same side margin as the other tools' toolbars.
        Box(Modifier.padding(horizontal = 20.dp)) {
            // Both the back button and the save action are disabled while saving is true.
            StudioToolbar(
                title = "编辑拼图",
                onBack = onBackToHome,
                action = "保存",
                enabled = !saving.value,
                backEnabled = !saving.value,
                onAction = save
            )
        }
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 20.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            // widthPx is the largest width whose derived height still fits. In a 1000 × 800 px
            // box, ratio value 1.5 gives min(1000, 1200) = 1000 px wide and 667 px high, while
            // 0.75 gives min(1000, 600) = 600 px wide and 800 px high.
            CollagePreview(
                widthPx = min(constraints.maxWidth.toFloat(), constraints.maxHeight * selectedRatio.value).roundToInt(),
                ratio = selectedRatio,
                template = selectedTemplate,
                style = collageStyle,
                photoUris = selectedPhotoUris,
                photoTransforms = photoTransforms,
                selectedPhotoIndex = selectedPhotoIndex
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(48.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val index = selectedPhotoIndex.intValue
            // Rotate and replace are offered only for a selected cell; otherwise a hint takes the
            // row.
            if (index >= 0) {
                // Turns step through 0 to 3 clockwise, and a press at 3 wraps back to 0.
                TextButton(onClick = {
                    val transform = photoTransforms[index] ?: PhotoTransform()
                    photoTransforms[index] = transform.copy(clockwiseQuarterTurns = (transform.clockwiseQuarterTurns + 1) % 4)
                }) { Text("旋转 90°") }
                TextButton(onClick = {
                    replacePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) { Text("替换照片") }
            } else {
                Text("点选照片后可双指缩放、拖动", color = geyiTextSecondary, fontSize = 13.sp)
            }
        }
        // Shown only while saveProgress holds a value; fraction drives the bar and message
        // supplies the label above it.
        saveProgress.value?.let { progress ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                Text(progress.message, color = geyiTextSecondary, fontSize = 13.sp)
                LinearProgressIndicator(progress = { progress.fraction }, modifier = Modifier.fillMaxWidth())
            }
        }
        // Appears once savedUri is set. The sign action passes that uri on, and the other action
        // calls onBack, whereas the toolbar's back button calls onBackToHome.
        savedUri.value?.let { uri ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                StudioAction("继续加签名", Modifier.weight(1f), primary = true, onClick = { onSign(uri) })
                StudioAction("再做一张", Modifier.weight(1f), onClick = onBack)
            }
        }
        // The drag handler covers the whole panel, chips included.
        GlassPanel(
            modifier = Modifier.fillMaxWidth().padding(12.dp).pointerInput(dragRangePx, panelGestures),
            cornerRadius = 22.dp
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Picking any tool, even the current one, reopens the panel fully.
                    tools.forEachIndexed { index, title ->
                        FilterChip(
                            selected = selectedTool.intValue == index,
                            onClick = {
                                selectedTool.intValue = index
                                panelProgress.floatValue = 1f
                            },
                            label = { Text(title) }
                        )
                    }
                }
                // Height shrinks with panelProgress, and clipToBounds cuts the content off instead
                // of letting it overflow while the panel closes.
                Box(Modifier.fillMaxWidth().height(ToolPanelHeight * panelProgress.floatValue).clipToBounds()) {
                    when (selectedTool.intValue) {
                        // Uses gridState, which the gesture handler also receives, so both work
                        // with the same grid scroll state.
                        0 -> LazyVerticalGrid(
                            columns = GridCells.Fixed(4),
                            state = gridState,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Keyed by template id so items keep their identity. The selection
                            // check compares whole templates.
                            items(templates, key = { it.id }) { template ->
                                TemplateItem(template, selectedTemplate == template) { selectedTemplate = template }
                            }
                        }
                        1 -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Shows four ratios per row with equally weighted chips, so a short
                            // last row stretches its chips. With six ratios, the second row's two
                            // chips each take half the width.
                            supportedCollageRatios.chunked(4).forEach { row ->
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    row.forEach { ratio ->
                                        FilterChip(
                                            selected = selectedRatio == ratio,
                                            onClick = { selectedRatio = ratio },
                                            label = { Text(ratio.title) },
                                            modifier = Modifier.weight(1f)
                                        )
                                    }
                                }
                            }
                        }
                        else -> Column {
                            Text("间距 ${collageStyle.spacingPercent}%", fontSize = 14.sp)
                            // A range of 0 to 8 with 7 steps gives the nine whole values 0 to 8.
                            // roundToInt removes float drift before the value is stored as a
                            // percent.
                            StudioSlider(
                                value = collageStyle.spacingPercent.toFloat(),
                                onValueChange = { collageStyle = collageStyle.copy(spacingPercent = it.roundToInt()) },
                                valueRange = 0f..8f,
                                steps = 7
                            )
                            // Exactly one of the two chips is selected, since both read the same
                            // flag.
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                FilterChip(
                                    selected = !collageStyle.blackSpacing,
                                    onClick = { collageStyle = collageStyle.copy(blackSpacing = false) },
                                    label = { Text("白色间隙") }
                                )
                                FilterChip(
                                    selected = collageStyle.blackSpacing,
                                    onClick = { collageStyle = collageStyle.copy(blackSpacing = true) },
                                    label = { Text("黑色间隙") }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TemplateItem(template: CollageTemplate, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val color = if (selected) StudioPalette.accent else StudioPalette.muted
        // Cell fractions are scaled to the square thumbnail and inset 2 px on each side, so
        // neighbouring cells show a 4 px gap. On a 100 px canvas, a cell at left 0.5 with width
        // 0.5 is drawn from x 52 with width 46.
        Canvas(Modifier.fillMaxWidth().aspectRatio(1f).padding(4.dp)) {
            template.cells.forEach { cell ->
                drawRect(
                    color = color,
                    topLeft = Offset(cell.left * size.width + 2f, cell.top * size.height + 2f),
                    size = Size(cell.width * size.width - 4f, cell.height * size.height - 4f)
                )
            }
        }
        Text(template.title, fontSize = 11.sp, color = if (selected) StudioPalette.accent else geyiTextSecondary)
    }
}

/**
 * The cells are laid out as CollageExporter lays them out in the saved file: edges inside the
 * collage are inset by half the gap, edges on its border not at all.
 */
@Composable
private fun CollagePreview(
    widthPx: Int,
    ratio: CollageRatio,
    template: CollageTemplate,
    style: CollageStyle,
    photoUris: List<String>,
    photoTransforms: SnapshotStateMap<Int, PhotoTransform>,
    selectedPhotoIndex: MutableIntState
) {
    // ratio.value is width over height, so a 1000 px wide preview at value 1.5 is 667 px high.
    val heightPx = (widthPx / ratio.value).roundToInt()
    // The gap is a percent of the shorter side, clamped to 0–8 whatever the style holds.
    val spacing = min(widthPx, heightPx) * style.spacingPercent.coerceIn(0, 8) / 100f
    val placements = template.cells.map { cell ->
        val left = cell.left * widthPx + if (cell.left > 0.0001f) spacing / 2f else 0f
        val top = cell.top * heightPx + if (cell.top > 0.0001f) spacing / 2f else 0f
        val right = (cell.left + cell.width) * widthPx - if (cell.left + cell.width < 0.9999f) spacing / 2f else 0f
        val bottom = (cell.top + cell.height) * heightPx - if (cell.top + cell.height < 0.9999f) spacing / 2f else 0f
        Placement(left.roundToInt(), top.roundToInt(), (right - left).roundToInt(), (bottom - top).roundToInt())
    }
    val density = LocalDensity.current
    Box(
        Modifier
            .size(with(density) { widthPx.toDp() }, with(density) { heightPx.toDp() })
            .background(if (style.blackSpacing) Color.Black else Color.White)
    ) {
        // Cell i shows photoUris[i], so the template must not have more cells than there are
        // photos; the templates are chosen from that count.
        placements.forEachIndexed { index, placement ->
            PhotoCell(photoUris[index], index, placement, photoTransforms, selectedPhotoIndex)
        }
    }
}

@Composable
private fun PhotoCell(
    uri: String,
    index: Int,
    placement: Placement,
    photoTransforms: SnapshotStateMap<Int, PhotoTransform>,
    selectedPhotoIndex: MutableIntState
) {
    val context = LocalContext.current
    // Decoded as the saved file decodes it, EXIF orientation included, so the preview crops alike.
    val photo by produceState<Bitmap?>(null, uri) {
        // Restarts whenever uri changes. The value stays null while decoding and when
        // decodeSampled throws, and the cell then draws empty.
        value = withContext(Dispatchers.IO) {
            runCatching { CollageExporter.decodeSampled(context.contentResolver, Uri.parse(uri), 720, 720) }.getOrNull()
        }
    }
    // Read during composition, so a change to this cell's map entry recomposes and re-lays out the
    // cell.
    val transform = photoTransforms[index] ?: PhotoTransform()
    val selected = selectedPhotoIndex.intValue == index

    // The photo covers the cell, then is zoomed; the size is before the turn, as CollageExporter
    // sizes its target.
    fun drawnSize(source: Bitmap, transform: PhotoTransform): Pair<Float, Float> {
        // Odd quarter turns swap the sides the cell sees. For a 4000 × 3000 bitmap in a 480 × 480
        // cell with no turn and zoom 1, scale is max(0.12, 0.16) = 0.16, drawn 640 × 480. With one
        // turn, the 3000 × 4000 view gives the same 0.16 and the same 640 × 480.
        val turned = transform.clockwiseQuarterTurns % 2 != 0
        val viewWidth = if (turned) source.height else source.width
        val viewHeight = if (turned) source.width else source.height
        val scale = max(placement.width / viewWidth.toFloat(), placement.height / viewHeight.toFloat()) *
            transform.zoom.coerceIn(1f, 5f)
        return source.width * scale to source.height * scale
    }

    Layout(
        content = {
            photo?.let {
                Image(it.asImageBitmap(), "第 ${index + 1} 张照片", contentScale = ContentScale.FillBounds)
            }
        },
        modifier = Modifier
            .offset { IntOffset(placement.x, placement.y) }
            .clipToBounds()
            .then(if (selected) Modifier.border(2.dp, StudioPalette.accent) else Modifier)
            .pointerInput(index) { detectTapGestures { selectedPhotoIndex.intValue = index } }
            .pointerInput(index, selected, photo, placement) {
                val source = photo
                // Only the selected, loaded photo takes pinch and drag; the others respond only to
                // the tap above.
                if (!selected || source == null) return@pointerInput
                detectTransformGestures { _, pan, zoomChange, _ ->
                    val current = photoTransforms[index] ?: PhotoTransform()
                    // zoomChange multiplies the stored zoom, which is held to 1–5 as in drawnSize.
                    val next = current.copy(zoom = (current.zoom * zoomChange).coerceIn(1f, 5f))
                    // Offsets stay within what the placement shows, so dragging back moves at once.
                    val (width, height) = drawnSize(source, next)
                    val turned = next.clockwiseQuarterTurns % 2 != 0
                    // Offsets are fractions of the cell size, and the limit is half the overhang.
                    // A 640 px drawn width in a 480 px cell gives (640 / 480 − 1) / 2 ≈ 0.167. On
                    // a turned photo the drawn height lies across the cell, so it bounds X. A
                    // photo no larger than the cell gets a limit of 0.
                    val limitX = (((if (turned) height else width) / placement.width - 1f) / 2f).coerceAtLeast(0f)
                    val limitY = (((if (turned) width else height) / placement.height - 1f) / 2f).coerceAtLeast(0f)
                    // pan is in pixels and is divided by the cell size to shift the fractional
                    // offset. Writing to the state map recomposes the cell.
                    photoTransforms[index] = next.copy(
                        offsetX = (current.offsetX + pan.x / placement.width).coerceIn(-limitX, limitX),
                        offsetY = (current.offsetY + pan.y / placement.height).coerceIn(-limitY, limitY)
                    )
                }
            }
    ) { measurables, _ ->
        val source = photo
        // Without a bitmap, the cell keeps its size and stays empty, so the collage background
        // shows through.
        val measurable = measurables.firstOrNull()
        if (source == null || measurable == null) {
            layout(placement.width, placement.height) {}
        } else {
            val (width, height) = drawnSize(source, transform)
            // Measured at exactly the cover size. FillBounds stretches the bitmap to that size,
            // which keeps its aspect because both sides share one scale.
            val placeable = measurable.measure(Constraints.fixed(width.roundToInt(), height.roundToInt()))
            // The cell is always placement.width × placement.height. InteractivePhotoCellPlacement
            // receives the transform, that size and the larger placeable, and the modifier's clip
            // cuts whatever falls outside the cell.
            layout(
                placement.width,
                placement.height,
                placementBlock = InteractivePhotoCellPlacement(0, 0, transform, placement.width, placement.height, placeable)
            )
        }
    }
}
