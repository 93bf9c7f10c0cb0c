package com.jalvozo.studio

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvozo.studio.media.RecentWorks
import com.jalvozo.studio.ui.StudioBackground
import com.jalvozo.studio.ui.StudioPalette

@Composable
private fun OpeningMark(progress: Float) {
    // Same insets and padding as StudioHome's content box, so the icon's final corner lines up
    // there.
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 22.dp, vertical = 12.dp)) {
        // Shrinks linearly from 96dp to 38dp, e.g. progress 0.5 gives 67dp.
        val size = 96.dp - (96.dp - 38.dp) * progress
        // Offsets center a 96dp box at progress 0 and reach the top-left corner (0, 0) at progress
        // 1. They ignore the shrinking size, so the icon is exactly centered only at the start.
        val x = (maxWidth - 96.dp) / 2 * (1f - progress)
        val y = (maxHeight - 96.dp) / 2 * (1f - progress)
        // Tilted by -8 degrees at the start and upright at progress 1.
        Image(
            painter = painterResource(R.drawable.studio_icon),
            contentDescription = "Jalvozo Studio",
            modifier = Modifier
                .offset(x = x, y = y)
                .size(size)
                .graphicsLayer { rotationZ = -8f * (1f - progress) }
                .clip(RoundedCornerShape(20.dp))
        )
        // Fades out over the first half of the progress: 0.25 gives alpha 0.5, and 0.5 or more
        // gives 0.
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

@Composable
private fun StudioHome(onEdit: () -> Unit, onCollage: () -> Unit, onSignature: () -> Unit, onPalette: () -> Unit, onWorks: () -> Unit, onAbout: () -> Unit) {
    val context = LocalContext.current
    // Loaded once per composition entry, so recomposition does not reread the list.
    val works = remember { RecentWorks.list(context) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        StudioBackground()
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 22.dp, vertical = 12.dp)) {
            studioHomeContent(onWorks, onAbout, onEdit, onCollage, onSignature, onPalette, works, this)
        }
    }
}
