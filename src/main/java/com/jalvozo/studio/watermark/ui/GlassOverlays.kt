/*
 * Glass-styled Compose overlays: a dialog and a dropdown menu that both draw their background with
 * the shared glassOverlay modifier. Each instance remembers a private token and reports its
 * visibility through LocalGlassOverlayVisibility. It reports true when shown and false when hidden
 * or removed, so an enclosing provider can count which overlays are open. The dialog stacks a
 * title, a scrollable body and a button row. The menu wraps the Material DropdownMenu with its own
 * surface turned off.
 */
package com.jalvozo.studio.watermark.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jalvozo.studio.ui.StudioPalette
import com.jalvozo.studio.ui.studioGlass

// Told when an overlay, identified by its token, is shown (true) or hidden (false).
val LocalGlassOverlayVisibility = staticCompositionLocalOf<(Any, Boolean) -> Unit> { { _, _ -> } }

/**
 * Applies studioGlass with strong = true; both overlays go through this one function.
 */
fun Modifier.glassOverlay(): Modifier = studioGlass(strong = true)

@Composable
fun GlassDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
) {
    val notifyGlassOverlay = LocalGlassOverlayVisibility.current
    // The token is remembered so the show and hide calls carry the same identity; a new Any() on
    // each recomposition would leave the listener unable to match a hide to its show.
    val overlayToken = remember { Any() }
    // Keyed on the token, which never changes, so this reports shown once on entering composition
    // and hidden once on leaving it.
    DisposableEffect(overlayToken) {
        notifyGlassOverlay(overlayToken, true)
        onDispose { notifyGlassOverlay(overlayToken, false) }
    }
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = true,
        ),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.82f)
                .glassOverlay()
                .padding(22.dp),
        ) {
            ProvideTextStyle(MaterialTheme.typography.titleLarge) { title() }
            Spacer(Modifier.height(16.dp))
            // The weight with fill = false lets the body stay as short as its content. It still
            // gets only the space left after the title, spacers and buttons, so long text scrolls
            // instead of pushing the buttons out of the capped dialog.
            Column(
                modifier = Modifier
                    .weight(weight = 1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
                ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
                    // Body text is drawn in the palette ink at 90% alpha.
                    CompositionLocalProvider(LocalContentColor provides StudioPalette.ink.copy(0.9f)) {
                        text()
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a dismiss button, both panels take weight 1 and split the row evenly.
                // Without one, the confirm panel alone sits right-aligned, at least 100dp wide.
                if (dismissButton != null) {
                    GlassPanel(
                        modifier = Modifier.weight(weight = 1f),
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            contentAlignment = Alignment.Center,
                        ) { dismissButton() }
                    }
                }
                GlassPanel(
                    modifier = if (dismissButton == null) {
                        Modifier.widthIn(min = 100.dp)
                    } else {
                        Modifier.weight(weight = 1f)
                    },
                    bright = true,
                ) {
                    // The 48dp minimum height centres the button in a panel tall enough to tap.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        contentAlignment = Alignment.Center,
                    ) { confirmButton() }
                }
            }
        }
    }
}

@Composable
fun GlassDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val notifyGlassOverlay = LocalGlassOverlayVisibility.current
    val overlayToken = remember { Any() }
    // Keyed on expanded, so each change first disposes the old effect, which reports false, then
    // reports the new value. Leaving composition while open also reports false.
    DisposableEffect(expanded) {
        notifyGlassOverlay(overlayToken, expanded)
        onDispose { notifyGlassOverlay(overlayToken, false) }
    }
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = Modifier
            .widthIn(min = 160.dp)
            .glassOverlay(),
        shape = RoundedCornerShape(20.dp),
        containerColor = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        content = content,
    )
}
