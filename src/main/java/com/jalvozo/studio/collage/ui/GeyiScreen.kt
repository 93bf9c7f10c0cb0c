package com.jalvozo.studio.collage.ui

/**
 * Only the two top-level screens; private, so visible only in this file.
 */
internal enum class GeyiScreen {
    Home,
    Editor,
}
