/*
 * Holds the app's fixed Compose colours in one shared object; each value is an opaque ARGB literal
 * with alpha FF.
 */
package com.jalvozo.studio.ui

import androidx.compose.ui.graphics.Color

object StudioPalette {
    val background = Color(0xFFE9EFED)
    val ink = Color(0xFF263437)
    val muted = Color(0xFF627578)
    val accent = Color(0xFF3B696B)
    val surface = Color(0xFFF7F9F8)
    val container = Color(0xFFDDE8E3)
    val outline = Color(0xFFB9CCC5)
}
