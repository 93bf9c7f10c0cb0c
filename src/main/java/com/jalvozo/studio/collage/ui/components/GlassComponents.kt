/*
 * Thin wrappers that give callers the studio's shared look. GlassPanel puts its content in a Box
 * styled by studioGlass, and FrostedButton passes its arguments on to StudioAction.
 */
package com.jalvozo.studio.collage.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jalvozo.studio.ui.StudioAction
import com.jalvozo.studio.ui.studioGlass

@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 28.dp,
    stronger: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // The stronger flag and cornerRadius are passed straight to studioGlass, so this panel adds no
    // styling of its own.
    Box(modifier.studioGlass(stronger, cornerRadius)) {
        content()
    }
}

@Composable
fun FrostedButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Every FrostedButton is drawn as a primary action; callers cannot switch this off.
    StudioAction(
        label = text,
        modifier = modifier,
        primary = true,
        enabled = enabled,
        onClick = onClick,
    )
}
