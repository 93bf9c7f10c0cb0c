/*
 * Builds a light Material 3 color scheme from StudioPalette values and applies it around the given
 * content. The typography comes from the enclosing MaterialTheme, and the default content color is
 * set to the primary text color.
 */
package com.jalvozo.studio.collage.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import com.jalvozo.studio.ui.StudioPalette

/** 主题色，取自 StudioPalette */
val GeyiGraphite = StudioPalette.background
/**
 * Holds the same palette value as GeyiGraphite, so the two names are interchangeable.
 */
val GeyiDeepBlue = StudioPalette.background
val GeyiPanel = StudioPalette.container
val geyiSurface = StudioPalette.surface
val geyiSurfaceVariant = StudioPalette.container
val geyiIce = StudioPalette.accent
val geyiTextPrimary = StudioPalette.ink
val geyiTextSecondary = StudioPalette.muted
val GeyiOutline = StudioPalette.outline
/**
 * These glass colors are translucent white at 13% and 22% alpha rather than palette values, and
 * the scheme below does not use them.
 */
val GeyiGlass = Color.White.copy(alpha = 0.13f)
val geyiGlassBorder = Color.White.copy(alpha = 0.22f)

/**
 * Color roles not listed here keep lightColorScheme's default values.
 */
private val GeyiColorScheme = lightColorScheme(
    primary = geyiIce,
    onPrimary = GeyiGraphite,
    secondary = geyiTextSecondary,
    onSecondary = GeyiGraphite,
    background = GeyiGraphite,
    onBackground = geyiTextPrimary,
    surface = geyiSurface,
    onSurface = geyiTextPrimary,
    surfaceVariant = geyiSurfaceVariant,
    onSurfaceVariant = geyiTextSecondary,
    outline = GeyiOutline,
)

@Composable
fun GeyiTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = GeyiColorScheme,
        typography = MaterialTheme.typography,
    ) {
        // Text and icons that do not set their own color default to geyiTextPrimary.
        CompositionLocalProvider(LocalContentColor provides geyiTextPrimary, content = content)
    }
}
