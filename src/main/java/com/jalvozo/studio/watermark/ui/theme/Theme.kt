/*
 * Builds a light Material 3 color scheme from StudioPalette plus a few local colors, then wraps
 * content in MaterialTheme with that scheme and default typography. Inside it, the default content
 * color is set to StudioPalette.ink.
 */
package com.jalvozo.studio.watermark.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

import com.jalvozo.studio.ui.StudioPalette

val ice = StudioPalette.accent
val softWhite = Color(0xFFF3F6F8)
val muted = StudioPalette.muted
val Graphite = Color(0xFF141A20)
val Typography = Typography()

/**
 * The accent is reused for primary, tertiary and surfaceTint, and StudioPalette.container fills
 * every container role, so those roles look the same.
 */
private val StudioColors: ColorScheme = lightColorScheme(
    primary = ice,
    onPrimary = Color.White,
    primaryContainer = StudioPalette.container,
    onPrimaryContainer = StudioPalette.ink,
    secondary = muted,
    secondaryContainer = StudioPalette.container,
    onSecondaryContainer = StudioPalette.ink,
    tertiary = ice,
    tertiaryContainer = StudioPalette.container,
    onTertiaryContainer = StudioPalette.ink,
    background = StudioPalette.background,
    onBackground = StudioPalette.ink,
    surface = StudioPalette.surface,
    onSurface = StudioPalette.ink,
    surfaceVariant = StudioPalette.container,
    onSurfaceVariant = muted,
    surfaceTint = ice,
    outline = StudioPalette.outline,
    outlineVariant = StudioPalette.outline
)

@Composable
fun JalvozoStudioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = StudioColors, typography = Typography) {
        // Composables outside any Surface pick up ink here instead of the library's default
        // content color.
        CompositionLocalProvider(LocalContentColor provides StudioPalette.ink) {
            content()
        }
    }
}
