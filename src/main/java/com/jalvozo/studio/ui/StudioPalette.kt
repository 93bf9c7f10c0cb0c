package com.jalvozo.studio.ui

import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB hex; the leading FF keeps every entry fully opaque.
 */
object StudioPalette {
    val Background = Color(0xFFE9EFED)
    val Ink = Color(0xFF263437)
    val Muted = Color(0xFF627578)
    val Accent = Color(0xFF3B696B)
    val Surface = Color(0xFFF7F9F8)
    val Container = Color(0xFFDDE8E3)
    val Outline = Color(0xFFB9CCC5)
}
