/*
 * Hosts the app's top-level navigation. A saved string route picks which screen AnimatedContent
 * shows, and any route that no branch matches falls back to home. Callbacks handed to each screen
 * write that route, and shared saved state carries data between screens: the picked photo URI and
 * a pick counter for the editor, a pending image for the signature screen, and a refresh counter
 * that rebuilds home. On first launch an icon animation plays before the screens fade in, and a
 * SaveableStateHolder keeps each page's saved state under the page name.
 */
package com.jalvozo.studio

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.jalvozo.studio.watermark.photo.BatchStudioViewModel
import com.jalvozo.studio.watermark.photo.PhotoViewModel
import com.jalvozo.studio.watermark.signature.ExtractionViewModel
import com.jalvozo.studio.watermark.signature.SignatureViewModel
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvozo.studio.media.RecentWorks
import com.jalvozo.studio.ui.StudioBackground
import com.jalvozo.studio.ui.StudioPalette
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage
import com.jalvozo.studio.media.RecentWork
import com.jalvozo.studio.ui.studioGlass
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import com.jalvozo.studio.ui.StudioToolbar
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.key
import com.jalvozo.studio.collage.ui.GeyiApp
import com.jalvozo.studio.creative.CreativeEditScreen
import com.jalvozo.studio.palette.ColorCardScreen
import com.jalvozo.studio.watermark.ui.StudioApp

/**
 * Root composable; the four view models are passed through to the signature and palette screens
 * and are not read here.
 */
@Composable
fun JalvozoStudioApp(
    signatures: SignatureViewModel,
    photos: PhotoViewModel,
    extraction: ExtractionViewModel,
    batch: BatchStudioViewModel,
) {
    // Holds the current page name as a string; rememberSaveable keeps it, so a recreated activity
    // comes back to the same screen.
    val routeState = rememberSaveable { mutableStateOf("home") }
    var route by routeState
    // The picked image is held as a URI string so rememberSaveable can store it; only the edit
    // branch reads it.
    val photoUriState = rememberSaveable { mutableStateOf<String?>(null) }
    var photoUri by photoUriState
    // Counts picks. The editor is keyed on this counter, so each pick starts a fresh editor, even
    // when the same image is picked twice.
    val editSessionState = rememberSaveable { mutableIntStateOf(0) }
    var editSession by editSessionState
    // Image waiting for the signature screen; that screen is given a callback that clears it, so
    // it is handed over a single time.
    val signatureInput = rememberSaveable { mutableStateOf<String?>(null) }
    // Bumped on each return through goHome; home is keyed on it, so it is composed anew and reads
    // the works list again.
    val homeRefresh = rememberSaveable { mutableIntStateOf(0) }
    // Stores rememberSaveable state per page name, so a page's saved fields survive while it is
    // out of the composition during navigation.
    val holder = rememberSaveableStateHolder()

    // The system photo picker; its callback gets null when the user backs out, and then neither
    // the route nor the URI changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The URI is stored before the route switches, and the counter rises so the editor's
            // key differs from the one used for the last pick.
            photoUri = uri.toString(); editSession++; route = "edit"
        }
    }
    // On any page but home, back goes straight to home without the refresh bump; at home the press
    // is left to the next handler.
    BackHandler(enabled = route != "home") { route = "home" }
    // Saved, so the opening animation is not replayed when the activity is recreated from its
    // saved state.
    var opened by rememberSaveable { mutableStateOf(false) }
    // Starts at 1 when already opened, so the screens are fully visible at once and the mark is
    // skipped.
    val opening = remember { Animatable(if (opened) 1f else 0f) }

    // Keyed on Unit, so it runs once each time this composable enters the composition; opened is
    // set only after the one-second animation finishes, so a cancelled run plays again next time.
    LaunchedEffect(Unit) {
        if (!opened) { opening.animateTo(1f, tween(1000, easing = FastOutSlowInEasing)); opened = true }
    }
    Box(Modifier.fillMaxSize()) {
        // The screens fade in once the opening animation is past its first quarter.
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = ((opening.value - 0.25f) / 0.75f).coerceIn(0f, 1f) }) {
            // Going forward, the new page slides in from a twelfth of the width on the right while
            // the old one slides a sixteenth to the left; returning home mirrors this. At 1080 px
            // wide, forward entry starts 90 px right and exit ends 67 px left.
            AnimatedContent(
                route,
                transitionSpec = {
                    val back = targetState == "home"
                    fadeIn(tween(260, delayMillis = 60), initialAlpha = 0f) + slideInHorizontally(tween(340, easing = FastOutSlowInEasing)) { if (back) -it / 16 else it / 12 } togetherWith
                            fadeOut(tween(160), targetAlpha = 0f) + slideOutHorizontally(tween(280)) { if (back) it / 12 else -it / 16 }
                },
                label = "studio navigation",
            ) { target ->
                animatedPage(
                    holder = holder,
                    route = routeState,
                    homeRefresh = homeRefresh,
                    signatures = signatures,
                    signatureInput = signatureInput,
                    photos = photos,
                    extraction = extraction,
                    batch = batch,
                    picker = picker,
                    photoUri = photoUriState,
                    editSession = editSessionState,
                    page = target,
                )
            }
        }
        // The mark is drawn above the fading screens until opened turns true, then leaves the
        // composition.
        if (!opened) OpeningMark(opening.value)
    }
}

/**
 * Moves the app icon from a tilted 96 dp square near the centre to a 38 dp square at the top left.
 * The home header draws the icon at that size, inside the same outer padding.
 */
@Composable
private fun OpeningMark(progress: Float) {
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 22.dp, vertical = 12.dp)) {
        // Size moves linearly with progress: 96 dp at 0, 67 dp at 0.5 and 38 dp at 1.
        val size = 96.dp - (96.dp - 38.dp) * progress
        // The offset centres the 96 dp start size and falls to zero. In a 316 dp wide box, x is
        // 110 dp at progress 0 and 55 dp at 0.5; y works the same way with the height.
        val x = (maxWidth - 96.dp) / 2 * (1f - progress)
        val y = (maxHeight - 96.dp) / 2 * (1f - progress)
        // Rotation eases from -8 degrees to upright on the same progress, so the icon straightens
        // as it shrinks.
        Image(
            painter = painterResource(R.drawable.studio_icon),
            contentDescription = "Jalvozo Studio",
            modifier = Modifier
                .offset(x = x, y = y)
                .size(size)
                .graphicsLayer { rotationZ = -8f * (1f - progress) }
                .clip(RoundedCornerShape(20.dp))
        )
        // The title alpha is 1 minus twice the progress, so it is gone by progress 0.5; it sits 80
        // dp below the centre.
        Text(
            "JALVOZO STUDIO",
            Modifier
                .align(Alignment.Center)
                .offset(y = 80.dp)
                .graphicsLayer { alpha = (1f - progress * 2f).coerceIn(0f, 1f) },
            color = StudioPalette.accent,
            letterSpacing = 3.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * The works list is read once per composition of this screen; pageContent renews that composition
 * by changing the key it wraps home in.
 */
@Composable
private fun StudioHome(onEdit: () -> Unit, onCollage: () -> Unit, onSignature: () -> Unit, onPalette: () -> Unit, onWorks: () -> Unit, onAbout: () -> Unit) {
    val context = LocalContext.current
    val works = remember { RecentWorks.list(context) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        StudioBackground()
        // Same padding as the opening mark, so the header icon lands where the mark stops.
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 22.dp, vertical = 12.dp)) {
            StudioHomeContent(onWorks, onAbout, onEdit, onCollage, onSignature, onPalette, works)
        }
    }
}

// Content of the home screen's size-aware box: the title row, the four tool tiles and the
// recent works strip.
@Composable
private fun BoxWithConstraintsScope.StudioHomeContent(
    onWorks: () -> Unit,
    onAbout: () -> Unit,
    onEdit: () -> Unit,
    onCollage: () -> Unit,
    onSignature: () -> Unit,
    onPalette: () -> Unit,
    works: List<RecentWork>,
) {
    // Tiles are square and take the smallest of three limits: half the width after the 12 dp gap,
    // 19.5 percent of the height, and 156 dp. For a 316 by 700 dp box that is min(152, 136.5,
    // 156), so 136.5 dp.
    val tileSize = minOf((maxWidth - 12.dp) / 2, maxHeight * 0.195f, 156.dp)
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.studio_icon),
                contentDescription = null,
                modifier = Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)),
            )
            Spacer(Modifier.width(12.dp))
            // The title column takes the width left between icon and button, so a long title
            // ellipsizes instead of pushing the button off.
            Column(Modifier.weight(1f)) {
                Text("JALVOZO STUDIO", fontWeight = FontWeight.Bold, letterSpacing = 1.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("留住灵感，慢慢完成。", color = StudioPalette.muted, style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(onAbout) { Icon(Icons.Outlined.Info, null); Spacer(Modifier.width(4.dp)); Text("关于") }
        }
        // Two rows of two tiles form a 2 by 2 grid; each tile's number also selects its pattern in
        // ToolPattern.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                HomeTool("01", "创意编辑", "黑白之间 · 留住色彩", Modifier.size(tileSize), onEdit)
                HomeTool("02", "自由拼图", "组合你的瞬间", Modifier.size(tileSize), onCollage)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                HomeTool("03", "签名水印", "给作品留下署名", Modifier.size(tileSize), onSignature)
                HomeTool("04", "色彩取样卡", "收集照片的颜色", Modifier.size(tileSize), onPalette)
            }
        }
        // Both this header row and the preview box below open the works page.
        Row(Modifier.fillMaxWidth().clickable(onClick = onWorks), verticalAlignment = Alignment.CenterVertically) {
            Text("最近作品", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text("查看全部 ${works.size}  →", color = StudioPalette.accent, style = MaterialTheme.typography.bodyMedium)
        }
        // Weight 1 gives this box all the height left under the tiles, so the preview stack fills
        // the rest of the screen.
        Box(Modifier.fillMaxWidth().weight(1f).clickable(onClick = onWorks), contentAlignment = Alignment.TopStart) {
            if (works.isEmpty()) {
                Box(Modifier.fillMaxSize().studioGlass(), contentAlignment = Alignment.Center) {
                    Text("完成并保存的作品会出现在这里", color = StudioPalette.muted, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // Up to three recent works drawn as a stack; the newest is drawn last, on top.
                works.take(3).reversed().forEach { work ->
                    val index = works.indexOf(work)
                    // index is the work's position in the full list, 0 being the first. Insets
                    // grow with it: index 0 gets a 14 dp top inset and no side insets, index 2
                    // gets 16 dp sides, 14 dp bottom and no top, so older cards peek out above and
                    // narrower.
                    Box(
                        Modifier.fillMaxSize().padding(start = (index * 8).dp, top = ((2 - index) * 7).dp, end = (index * 8).dp, bottom = (index * 7).dp)
                            .clip(RoundedCornerShape(20.dp)).background(StudioPalette.surface).border(1.dp, Color.White, RoundedCornerShape(20.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Crop fills each card whatever the image's aspect ratio.
                        AsyncImage(work.uri, if (index == 0) "最新作品" else "较早作品", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        // Only the first card gets the dark gradient and the label, which keeps
                        // the white text readable over the image.
                        if (index == 0) {
                            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xA0263437)))))
                            Text("最新 · ${work.kind}", Modifier.align(Alignment.BottomStart).padding(14.dp), color = Color.White, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}

// A tappable glass tile that scales down while pressed and shows a number, a title and a subtitle.
@Composable
private fun HomeTool(number: String, title: String, subtitle: String, modifier: Modifier, onClick: () -> Unit) {
    // The tile's own interaction source, shared with clickable, so the pressed state read here is
    // that of this tile.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A press shrinks the tile to 96.5 percent on a lightly damped spring; release springs it back
    // to full size.
    val scale by animateFloatAsState(
        if (pressed) 0.965f else 1f,
        spring(dampingRatio = 0.8f, stiffness = 550f),
        label = "tool press",
    )

    // graphicsLayer scales the whole tile as drawn; with indication set to null, this scale is the
    // only press feedback.
    Box(
        modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .studioGlass()
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The pattern is drawn first, in the top-right corner, so the text column drawn after it
        // lies on top.
        ToolPattern(
            number,
            Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp)
                .size(80.dp),
            pressed = pressed,
        )
        // SpaceBetween pushes the number to the top and the title block to the bottom of the tile.
        Column(
            Modifier
                .fillMaxSize()
                .padding(14.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                number,
                color = StudioPalette.accent,
                style = MaterialTheme.typography.labelMedium,
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(
                    subtitle,
                    color = StudioPalette.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Draws a line-art motif chosen by the tile number; any number other than 01, 02 or 03 gets the
 * circle motif.
 */
@Composable
private fun ToolPattern(kind: String, modifier: Modifier, pressed: Boolean) {
    // Emphasis is 0.65 at rest and 1 while pressed, eased over 180 ms. It scales the alpha of
    // every stroke, so the ink's alpha goes from about 0.27 to 0.42.
    val emphasis by animateFloatAsState(
        targetValue = if (pressed) 1f else 0.65f,
        animationSpec = tween(180),
        label = "pattern response",
    )
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val ink = StudioPalette.accent.copy(alpha = emphasis * .42f)
        // Strokes are 1.4 dp converted to pixels, with round caps.
        val stroke = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round)
        when (kind) {
            "01" -> {
                // Four curves start at the left edge at heights 0.38, 0.51, 0.64 and 0.77 of the
                // canvas; their control and end points step down with i, giving a fanned set of
                // waves.
                repeat(4) { i ->
                    val y = h * (0.38f + i * .13f)
                    val path = Path().apply {
                        moveTo(w * .05f, y)
                        cubicTo(w * .35f, h * (-.12f + i * .15f), w * .5f, h * (.88f + i * .03f), w * .98f, h * (.2f + i * .15f))
                    }
                    drawPath(path, ink, style = stroke)
                }
                // A small circle, radius a tenth of the width, near the top right.
                drawCircle(ink, w * .1f, Offset(w * .78f, h * .15f), style = stroke)
            }
            "02" -> {
                // Cells of 0.38 width with 0.08 gaps put the origins at 0.08 and 0.54, so the grid
                // reaches 0.92 of the width.
                val gap = w * .08f
                val cell = w * .38f
                // Alpha rises with index to 0.5, 0.65, 0.8 and 0.95 of the ink's alpha, and cell 1
                // is cut to 72 percent of its height.
                listOf(Offset(gap, gap), Offset(cell + gap*2, gap), Offset(gap, cell + gap*2), Offset(cell + gap*2, cell + gap*2)).forEachIndexed { index, origin ->
                    val cellInk = ink.copy(alpha = ink.alpha * (.5f + index * .15f))
                    drawRoundRect(cellInk, origin, Size(cell, if (index == 1) cell * .72f else cell), CornerRadius(w * .06f), style = stroke)
                }
            }
            "03" -> {
                // One continuous path of three cubic curves and a short closing line, forming a
                // looping handwritten stroke over a slanted underline.
                val path = Path().apply {
                    moveTo(w * .12f, h * .77f)
                    cubicTo(w * .85f, -h * .12f, w * .7f, h * .08f, w * .25f, h * .78f)
                    cubicTo(w * .10f, h * .98f, w * .42f, h * .35f, w * .55f, h * .54f)
                    cubicTo(w * .70f, h * .85f, w * .72f, h * .26f, w * .83f, h * .48f)
                    lineTo(w * .96f, h * .41f)
                }
                drawPath(path, ink, style = stroke)
                // The underline is 1 dp, thinner than the path's 1.4 dp stroke.
                drawLine(ink, Offset(w * .16f, h * .94f), Offset(w * .90f, h * .74f), strokeWidth = 1.dp.toPx())
            }
            else -> {
                // Four fixed ARGB tones. index % 2 picks the column, 0.28 or 0.68 of the width,
                // and index / 2 picks the row, 0.25 or 0.65 of the height.
                listOf(0xFF5B8584L, 0xFF98ABA1L, 0xFFC8B9A0L, 0xFF7C929CL).forEachIndexed { index, argb ->
                    val center = Offset(w * (.28f + (index % 2) * .40f), h * (.25f + (index / 2) * .40f))
                    val tone = Color(argb)
                    // Each circle, radius 0.23 of the width, is filled with its tone at emphasis
                    // times 0.38 alpha and then outlined in ink.
                    drawCircle(tone.copy(alpha = emphasis * .38f), w * .23f, center)
                    drawCircle(ink, w * .23f, center, style = stroke)
                }
            }
        }
    }
}

// Lists the saved works, newest first, and shows a dialog for the selected work or an error.
@Composable
private fun RecentWorksScreen(onBack: () -> Unit, onSign: (Uri) -> Unit) {
    val context = LocalContext.current
    // Read once each time the screen enters composition; the list does not change while the screen
    // is shown.
    val works = remember { RecentWorks.list(context) }
    // Plain remember, so an open dialog or error message is not kept if the activity is recreated.
    val selectedState = remember { mutableStateOf<RecentWork?>(null) }
    var selected by selectedState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    Box(modifier = Modifier.fillMaxSize()) {
        StudioBackground()
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(20.dp),
        ) {
            StudioToolbar("最近作品", onBack)
            Text(
                "最新保存的作品排在最前面",
                color = StudioPalette.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The empty message is shown in place of rows; the LazyColumn below is still composed,
            // with no items.
            if (works.isEmpty()) {
                Text("还没有保存的作品", modifier = Modifier.padding(vertical = 24.dp))
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(vertical = 16.dp)) {
                // Rows are keyed by URI. LazyColumn keys must be unique, so the list must not hold
                // two works with the same URI.
                items(works, key = { it.uri }) { work ->
                    RecentWorkItem(work = work, onClick = RecentWorkSelect(work, selectedState))
                }
            }
        }
    }
    // Dialog for the selected work: confirm opens it on the signature page, and the dismiss side
    // offers sharing or closing.
    selected?.let { work ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton(onClick = { openInSign(onSign, work) }) { Text("加签名") }
            },
            dismissButton = {
                Row {
                    // A failed share becomes a message in errorState instead of an exception; the
                    // selection dialog stays open.
                    TextButton(onClick = { shareWork(context, work, errorState) }) { Text("分享") }
                    TextButton(onClick = { selected = null }) { Text("关闭") }
                }
            },
            title = { Text(work.kind) },
            text = {
                AsyncImage(
                    model = work.uri,
                    contentDescription = work.name,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                    contentScale = ContentScale.Fit,
                )
            },
        )
    }
    // Composed after the selection dialog, so an error appears over it.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("知道了") } },
            text = { Text(message) },
        )
    }
}

// One row of the works list: the work's image, name and kind; tapping it selects the work.
@Composable
private fun RecentWorkItem(work: RecentWork, onClick: () -> Unit) {
    // clickable comes before padding, so the whole glass row takes the tap, padding included.
    Row(Modifier.fillMaxWidth().studioGlass().clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(work.uri, work.name, Modifier.size(72.dp).clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(work.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(work.kind, color = StudioPalette.muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// State accessors for the recent-works screen: the selected work and the error message.
private fun selectedWork(selectedWork: MutableState<RecentWork?>): RecentWork? = selectedWork.value
private fun selectWork(selectedWork: MutableState<RecentWork?>, work: RecentWork?) { selectedWork.value = work }
private fun errorMessage(errorMessage: MutableState<String?>): String? = errorMessage.value
/**
 * shareWork uses this setter to put a failure message into the screen's error state.
 */
private fun setErrorMessage(errorMessage: MutableState<String?>, value: String?) { errorMessage.value = value }

private fun openInSign(onOpenRecentWorkInSign: (Uri) -> Unit, work: RecentWork) {
    // The stored URI string is parsed back into a Uri for the signature callback.
    onOpenRecentWorkInSign(Uri.parse(work.uri))
}

private fun shareWork(context: Context, work: RecentWork, errorMessage: MutableState<String?>) {
    // runCatching catches any exception thrown by RecentWorks.share and sets a fixed message in
    // its place; the cause itself is not shown.
    runCatching { RecentWorks.share(context, Uri.parse(work.uri)) }
        .onFailure { setErrorMessage(errorMessage, "无法分享这张作品") }
}

/** Goes back to the home page and bumps the refresh counter so the home screen reloads. */
internal fun leaveFeature(route: MutableState<String>, homeRefresh: MutableIntState) {
    route.value = "home"
    // Incrementing gives the key a new value on every call, which a toggle would not.
    homeRefresh.intValue = homeRefresh.intValue + 1
}

/** Hands the picked image to the signature page and opens it. */
internal fun sign(signatureInput: MutableState<String>, route: MutableState<String>, uri: Uri) {
    // The URI is stored before the route changes, so the signature page finds it waiting when it
    // opens.
    signatureInput.value = uri.toString()
    route.value = "signature"
}

/**
 * Wraps one page in its own saved-state scope. page is the AnimatedContent target, not the live
 * route, so during a transition the leaving and the entering page each use their own key.
 */
@Composable
private fun AnimatedContentScope.animatedPage(
    page: String,
    holder: SaveableStateHolder,
    route: MutableState<String>,
    homeRefresh: MutableIntState,
    signatures: SignatureViewModel,
    signatureInput: MutableState<String?>,
    photos: PhotoViewModel,
    extraction: ExtractionViewModel,
    batch: BatchStudioViewModel,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoUri: MutableState<String?>,
    editSession: MutableIntState,
) {
    // Each page keeps its own saved state, keyed by the page name.
    holder.SaveableStateProvider(page) {
        // State that pageContent keeps with rememberSaveable is held under this page's key, so
        // returning to a page restores it.
        pageContent(
            page,
            route,
            homeRefresh,
            signatures,
            signatureInput,
            photos,
            extraction,
            batch,
            picker,
            photoUri,
            editSession,
        )
    }
}

// Picks which screen to show for the current route and wires its callbacks.
@Composable
private fun pageContent(
    page: String,
    route: MutableState<String>,
    homeRefresh: MutableIntState,
    signatures: SignatureViewModel,
    signatureInput: MutableState<String?>,
    photos: PhotoViewModel,
    extraction: ExtractionViewModel,
    batch: BatchStudioViewModel,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoUri: MutableState<String?>,
    editSession: MutableIntState,
) {
    // Returns to the home screen and forces it to rebuild.
    fun goHome() {
        route.value = "home"
        homeRefresh.intValue++
    }

    // Hands an image over to the signature screen.
    fun signWith(uri: Uri) {
        signatureInput.value = uri.toString()
        route.value = "signature"
    }

    // Any route no branch matches, home included, shows the home screen.
    when (page) {
        "collage" -> GeyiApp(::goHome, onSign = ::signWith)
        "signature" -> StudioApp(
            signatures = signatures, photos = photos, extraction = extraction, batch = batch, onBack = ::goHome,
            pendingUri = signatureInput.value, onPendingConsumed = { signatureInput.value = null },
        )
        "palette" -> ColorCardScreen(onBack = ::goHome, signatures = signatures)
        "works" -> RecentWorksScreen(onBack = ::goHome, onSign = ::signWith)
        "edit" -> photoUri.value?.let {
            // Without a picked URI the edit route shows nothing. Keying on the pick counter builds
            // a new editor for each pick and drops the previous editor's remembered state.
            key(editSession.intValue) {
                CreativeEditScreen(
                    uri = it,
                    onBack = ::goHome,
                    onSign = ::signWith,
                )
            }
        }
        "about" -> AboutScreen(onBack = ::goHome)
        else -> key(homeRefresh.intValue) {
            // Edit launches the image-only picker instead of changing the route; the route
            // switches only in the picker callback, once an image is chosen.
            StudioHome(
                onEdit = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onCollage = { route.value = "collage" },
                onSignature = { route.value = "signature" },
                onPalette = { route.value = "palette" },
                onWorks = { route.value = "works" },
                onAbout = { route.value = "about" },
            )
        }
    }
}
