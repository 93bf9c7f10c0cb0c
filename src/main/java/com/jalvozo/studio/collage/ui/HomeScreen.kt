/*
 * Shows the home screen of the collage flow: an empty-state prompt while no photos are chosen,
 * otherwise a summary, a grid of the chosen photos and a continue button. HomeScreen holds no
 * state of its own. The caller owns photoUris and gets every user action back through callbacks:
 * onStart for both the first pick and a re-pick, onRemove with the tile's zero-based index, and
 * onContinue from the continue button. Continuing is enabled only for 2 to 9 photos, and the tile
 * numbers shown to the user are one-based.
 */
package com.jalvozo.studio.collage.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.jalvozo.studio.collage.ui.components.FrostedButton
import com.jalvozo.studio.collage.ui.components.GlassPanel
import com.jalvozo.studio.collage.ui.theme.geyiGlassBorder
import com.jalvozo.studio.collage.ui.theme.geyiIce
import com.jalvozo.studio.collage.ui.theme.geyiSurface
import com.jalvozo.studio.collage.ui.theme.geyiSurfaceVariant
import com.jalvozo.studio.collage.ui.theme.geyiTextPrimary
import com.jalvozo.studio.collage.ui.theme.geyiTextSecondary

@Composable
fun HomeScreen(
    innerPadding: PaddingValues,
    photoUris: List<String>,
    onStart: () -> Unit,
    onRemove: (Int) -> Unit,
    onContinue: () -> Unit,
    showBrandMark: Boolean = true,
    onBrandMarkBounds: (Rect) -> Unit = {}
) {
    // The scaffold's innerPadding is applied first and the 22dp horizontal inset is added inside
    // it, so the content clears system bars and also keeps its side margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(20.dp))
        // Routing on emptiness means SelectedPhotos never sees an empty list. A single photo still
        // goes there, where the continue button is disabled.
        if (photoUris.isEmpty()) {
            EmptyHome(onStart = onStart)
        } else {
            // onStart is passed as onReselect, so re-picking goes through the same path as the
            // first pick. The caller decides whether that replaces the current list.
            SelectedPhotos(photoUris = photoUris, onRemove = onRemove, onReselect = onStart, onContinue = onContinue)
        }
    }
}

@Composable
private fun Header(showBrandMark: Boolean, onBrandMarkBounds: (Rect) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 22.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text("COLLAGE / 01", color = geyiIce, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
            Spacer(Modifier.height(3.dp))
            Text("拼图工作台", color = geyiTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun EmptyHome(onStart: () -> Unit) {
    // The empty state has one action, the button below, which calls onStart.
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Text("让照片组成新的画面", color = geyiTextPrimary, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text("选择 2–9 张照片，然后调整布局、比例和间距。", color = geyiTextSecondary, fontSize = 14.sp)

        GlassPanel(modifier = Modifier.fillMaxWidth(), stronger = true) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                FrostedButton(
                    text = "选择照片",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onStart
                )
                Text("支持替换、旋转和缩放每张照片。完成后可继续加签名。", color = geyiTextSecondary, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun GlassCollagePreview() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        PreviewPane(
            modifier = Modifier
                .weight(1.15f)
                .fillMaxSize(),
            colors = listOf(Color(0xFF607486), Color(0xFF344856)),
            label = "光影"
        )
        Column(modifier = Modifier.weight(0.85f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PreviewPane(modifier = Modifier.fillMaxWidth().weight(1f), colors = listOf(Color(0xFF536572), geyiSurfaceVariant))
            PreviewPane(modifier = Modifier.fillMaxWidth().weight(1f), colors = listOf(Color(0xFF415564), geyiSurface), label = "＋")
        }
    }
}

@Composable
private fun PreviewPane(
    modifier: Modifier,
    colors: List<Color>,
    label: String? = null
) {
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(Brush.linearGradient(colors))
            .border(1.dp, Color.White.copy(alpha = 0.28f), shape),
        contentAlignment = if (label == "＋") Alignment.Center else Alignment.BottomStart
    ) {
        if (label != null) {
            Text(
                text = label,
                color = Color.White,
                fontSize = if (label == "＋") 30.sp else 18.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = if (label == "＋") Modifier else Modifier.padding(16.dp)
            )
        }
    }
}

@Composable
private fun SelectedPhotos(
    photoUris: List<String>,
    onRemove: (Int) -> Unit,
    onReselect: () -> Unit,
    onContinue: () -> Unit
) {
    // The range is inclusive at both ends. For example, size 1 gives false, 2 and 9 give true, and
    // 10 gives false. This flag is the only thing that gates onContinue.
    val canContinue = photoUris.size in 2..9
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        GlassPanel(modifier = Modifier.fillMaxWidth(), cornerRadius = 22.dp) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text("已选择 ${photoUris.size} 张", color = geyiTextPrimary, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                    Text(
                        text = when {
                            // Because the empty case is routed to EmptyHome, size 1 is the only
                            // value that reaches this branch. That is why a fixed shortfall of one
                            // photo is correct here.
                            photoUris.size < 2 -> "至少还需要 1 张照片"
                            photoUris.size > 9 -> "最多支持 9 张照片"
                            else -> "可以进入布局编辑"
                        },
                        color = geyiTextSecondary,
                        fontSize = 13.sp
                    )
                }
                TextButton(onClick = onReselect) {
                    Text("重新选择", color = geyiIce, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // weight(1f) gives the grid only the height left over after the header panel and the
        // button. Long lists scroll inside the grid, and the continue button stays on screen.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            // Keying by URI keeps each tile's identity stable when an earlier photo is removed.
            // The list must therefore hold distinct URIs, because lazy grids require unique keys.
            // The index passed to onRemove is the tile's position in the current composition.
            itemsIndexed(photoUris, key = { _, uri -> uri }) { index, uri ->
                SelectedPhotoTile(index = index, uri = uri, onRemove = { onRemove(index) })
            }
        }

        // Above 9 photos the label asks the user to keep 2–9. In every other case, including a
        // single photo, it shows the normal next-step label, and the button is disabled whenever
        // canContinue is false.
        FrostedButton(
            text = when {
                photoUris.size > 9 -> "请保留 2–9 张照片"
                else -> "下一步：编辑拼图"
            },
            enabled = canContinue,
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp),
            onClick = onContinue
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws a fixed 124dp-high tile. The photo is cropped to fill the tile, with the number badge at
 * the top-left and the remove button at the top-right. index is used only for the badge and the
 * accessibility text. onRemove arrives already bound to this tile's position, so the tile passes
 * nothing back.
 */
@Composable
fun SelectedPhotoTile(index: Int, uri: String, onRemove: () -> Unit) {
    val shape = RoundedCornerShape(17.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(124.dp)
            .clip(shape)
            .background(Color.White.copy(alpha = 0.10f))
            .border(1.dp, geyiGlassBorder, shape)
    ) {
        // The string is parsed into a Uri and the image is loaded asynchronously. The description
        // numbers the photo from 1 to match the badge.
        AsyncImage(
            model = Uri.parse(uri),
            contentDescription = "已选择的第 ${index + 1} 张照片",
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // Box draws its children in order, so the badge and the remove button are declared after
        // the image to sit on top of it.
        NumberBadge(index = index, modifier = Modifier.align(Alignment.TopStart))
        // contentPadding is zero so that the × glyph fits in the 36dp circle. With TextButton's
        // default padding it would be pushed off-centre or clipped.
        TextButton(
            onClick = onRemove,
            modifier = Modifier
                .padding(4.dp)
                .size(36.dp)
                .align(Alignment.TopEnd)
                .background(Color.Black.copy(alpha = 0.55f), CircleShape),
            contentPadding = PaddingValues(0.dp)
        ) {
            Text("×", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shows index + 1, so index 0 reads "1". The caller's modifier comes first in the chain, which
 * lets SelectedPhotoTile align the badge before padding, size and background are applied.
 */
@Composable
private fun NumberBadge(index: Int, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .padding(8.dp)
            .size(25.dp)
            .background(Color.Black.copy(alpha = 0.55f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text("${index + 1}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
