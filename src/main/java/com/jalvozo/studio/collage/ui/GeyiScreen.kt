package com.jalvozo.studio.collage.ui

/**
 * Only the two top-level screens.
 */
internal enum class GeyiScreen {
    Home,
    Editor,
}
