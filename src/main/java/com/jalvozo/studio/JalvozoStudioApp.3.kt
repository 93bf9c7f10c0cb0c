package com.jalvozo.studio

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.jalvozo.studio.media.RecentWork
import com.jalvozo.studio.ui.StudioPalette
import com.jalvozo.studio.ui.studioGlass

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
    // Tiles are square and sized by the tightest limit: half the width after the 12dp gap, 19.5%
    // of the height, or 156dp. For example, 360×700dp gives min(174, 136.5, 156) = 136.5dp, so the
    // two tile rows use about 39% of the height and the recent works strip keeps the rest.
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
            // The weighted column takes the leftover width, so the About button stays at the end
            // and a long title is cut to one line.
            Column(Modifier.weight(1f)) {
                Text("JALVOZO STUDIO", fontWeight = FontWeight.Bold, letterSpacing = 1.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("留住灵感，慢慢完成。", color = StudioPalette.muted, style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(onAbout) { Icon(Icons.Outlined.Info, null); Spacer(Modifier.width(4.dp)); Text("关于") }
        }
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
        Row(Modifier.fillMaxWidth().clickable(onClick = onWorks), verticalAlignment = Alignment.CenterVertically) {
            Text("最近作品", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text("查看全部 ${works.size}  →", color = StudioPalette.accent, style = MaterialTheme.typography.bodyMedium)
        }
        // The whole strip opens the works list, the empty placeholder included, like the header
        // row above it.
        Box(Modifier.fillMaxWidth().weight(1f).clickable(onClick = onWorks), contentAlignment = Alignment.TopStart) {
            if (works.isEmpty()) {
                Box(Modifier.fillMaxSize().studioGlass(), contentAlignment = Alignment.Center) {
                    Text("完成并保存的作品会出现在这里", color = StudioPalette.muted, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // Up to three recent works drawn as a stack; the newest is drawn last, on top.
                works.take(3).reversed().forEach { work ->
                    val index = works.indexOf(work)
                    // Offsets depend on list position, not draw order. The newest card (index 0)
                    // is pushed down 14dp at full width. Index 1 is inset 8dp on each side and 7dp
                    // top and bottom. Index 2 is inset 16dp sideways, 0dp at the top and 14dp at
                    // the bottom, so the older cards show as narrower edges above the newest.
                    Box(
                        Modifier.fillMaxSize().padding(start = (index * 8).dp, top = ((2 - index) * 7).dp, end = (index * 8).dp, bottom = (index * 7).dp)
                            .clip(RoundedCornerShape(20.dp)).background(StudioPalette.surface).border(1.dp, Color.White, RoundedCornerShape(20.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        AsyncImage(work.uri, if (index == 0) "最新作品" else "较早作品", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        if (index == 0) {
                            // The dark gradient at the bottom keeps the white label readable over
                            // any photo.
                            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xA0263437)))))
                            Text("最新 · ${work.kind}", Modifier.align(Alignment.BottomStart).padding(14.dp), color = Color.White, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}
