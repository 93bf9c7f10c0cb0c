package com.jalvozo.studio.collage.ui.components

import androidx.compose.ui.graphics.Color

/** 单个瓷砖：矩形区域 + 背景色 + 起始偏移 */
internal data class Tile(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val color: Color,
    val startOffsetX: Float,
    val startOffsetY: Float,
)
