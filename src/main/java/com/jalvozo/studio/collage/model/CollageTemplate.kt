/*
 * Builds the preset collage layouts for 2 to 9 photos and lists the supported canvas ratios. Each
 * layout is one CollageCell per photo, in fractions of the canvas. Two photos get ten fixed
 * splits. Larger counts get sixteen candidates built from grid, row, column and featured helpers
 * plus mirrored copies, which are then deduplicated and capped at 14.
 */
package com.jalvozo.studio.collage.model

import kotlin.math.ceil

data class CollageTemplate(
  val id: String,
  val photoCount: Int,
  val title: String,
  val cells: List<CollageCell>,
)

/**
 * Portrait and square ratios come before the landscape ones.
 */
val supportedCollageRatios = listOf(
    CollageRatio("ratio_3_4", "3:4", 3, 4),
    CollageRatio("ratio_1_1", "1:1", 1, 1),
    CollageRatio("ratio_9_16", "9:16", 9, 16),
    CollageRatio("ratio_2_3", "2:3", 2, 3),
    CollageRatio("ratio_1_2", "1:2", 1, 2),
    CollageRatio("ratio_4_3", "4:3", 4, 3),
    CollageRatio("ratio_3_2", "3:2", 3, 2),
    CollageRatio("ratio_16_9", "16:9", 16, 9)
)

/**
 * The duplicate key compares the exact float text, so only cells computed identically count as
 * duplicates.
 */
fun templatesForPhotoCount(photoCount: Int): List<CollageTemplate> {
    /**
     * Counts outside 2..9 yield no templates rather than an error.
     */
    if (photoCount !in 2..9) return emptyList()
    if (photoCount == 2) return twoPhotoTemplates()

    // 16 candidates are built. After duplicate layouts are dropped, the first 14 are kept,
    // so the order here sets priority.
    val templates = buildList {
        // Example for 5 photos: ceil(5/2) gives 3 rows of height 1/3, and the last row holds one
        // full-width cell.
        add(CollageTemplate("${photoCount}_grid_2", photoCount, "均匀网格", grid(photoCount, 2)))
        add(CollageTemplate("${photoCount}_grid_3", photoCount, "紧凑网格", grid(photoCount, 3)))
        // For 3 photos this equals grid_3 cell for cell, so it is dropped.
        add(CollageTemplate("${photoCount}_columns", photoCount, "竖向分栏", columns(photoCount)))
        add(CollageTemplate("${photoCount}_rows", photoCount, "横向分栏", rows(photoCount)))

        featuredLeft(photoCount, secondaryColumns = 1).also {
            add(CollageTemplate("${photoCount}_left_stack", photoCount, "左侧突出", it))
            add(CollageTemplate("${photoCount}_right_stack", photoCount, "右侧突出", it.mirrorX()))
        }
        // Puts all other photos in one row. For 3 photos this matches top_grid, so top_grid and
        // bottom_grid are dropped, which leaves 13 templates.
        featuredTop(photoCount, secondaryColumns = photoCount - 1).also {
            add(CollageTemplate("${photoCount}_top_row", photoCount, "顶部突出", it))
            add(CollageTemplate("${photoCount}_bottom_row", photoCount, "底部突出", it.mirrorY()))
        }
        featuredLeft(photoCount, secondaryColumns = 2).also {
            add(CollageTemplate("${photoCount}_left_grid", photoCount, "左大右网格", it))
            add(CollageTemplate("${photoCount}_right_grid", photoCount, "右大左网格", it.mirrorX()))
        }
        featuredTop(photoCount, secondaryColumns = 2).also {
            add(CollageTemplate("${photoCount}_top_grid", photoCount, "上大下网格", it))
            add(CollageTemplate("${photoCount}_bottom_grid", photoCount, "下大上网格", it.mirrorY()))
        }
        featuredLeft(photoCount, secondaryColumns = 3, focusShare = 0.52f).also {
            add(CollageTemplate("${photoCount}_left_dense", photoCount, "左焦点拼接", it))
            add(CollageTemplate("${photoCount}_right_dense", photoCount, "右焦点拼接", it.mirrorX()))
        }
        // For 4 photos this has top_row's 3 secondary columns, but its 0.54 focus keeps it distinct.
        featuredTop(photoCount, secondaryColumns = 3, focusShare = 0.54f).also {
            // When all sixteen layouts differ, as with 4 photos, take(14) cuts these two.
            add(CollageTemplate("${photoCount}_top_dense", photoCount, "上焦点拼接", it))
            add(CollageTemplate("${photoCount}_bottom_dense", photoCount, "下焦点拼接", it.mirrorY()))
        }
    }

    // Drop templates whose cell layouts are identical, keeping the first occurrence.
    return templates
        .distinctBy { template ->
            template.cells.joinToString("|") { "${it.left},${it.top},${it.width},${it.height}" }
        }.take(14)
}

/**
 * Each pair of cells covers the canvas. For example, split 0.62 gives sizes 0.62 and about 0.38,
 * and 0.38 puts the larger cell second.
 */
private fun twoPhotoTemplates(): List<CollageTemplate> = listOf(
    CollageTemplate("two_equal_columns", 2, "左右均分", weightedColumns(0.50f)),
    CollageTemplate("two_equal_rows", 2, "上下一致", weightedRows(0.50f)),
    CollageTemplate("two_left_focus", 2, "左侧突出", weightedColumns(0.62f)),
    CollageTemplate("two_right_focus", 2, "右侧突出", weightedColumns(0.38f)),
    CollageTemplate("two_top_focus", 2, "顶部突出", weightedRows(0.62f)),
    CollageTemplate("two_bottom_focus", 2, "底部突出", weightedRows(0.38f)),
    CollageTemplate("two_left_panorama", 2, "左侧全景", weightedColumns(0.72f)),
    CollageTemplate("two_right_panorama", 2, "右侧全景", weightedColumns(0.28f)),
    CollageTemplate("two_top_panorama", 2, "顶部全景", weightedRows(0.72f)),
    CollageTemplate("two_bottom_panorama", 2, "底部全景", weightedRows(0.28f))
)

private fun weightedColumns(split: Float): List<CollageCell> = listOf(
    CollageCell(0f, 0f, split, 1f),
    CollageCell(split, 0f, 1f - split, 1f)
)

private fun weightedRows(split: Float): List<CollageCell> = listOf(
    CollageCell(0f, 0f, 1f, split),
    CollageCell(0f, split, 1f, 1f - split)
)

private fun columns(count: Int): List<CollageCell> = List(count) { index ->
    val width = 1f / count
    CollageCell(index * width, 0f, width, 1f)
}

private fun rows(count: Int): List<CollageCell> = List(count) { row ->
    val height = 1f / count
    CollageCell(0f, row * height, 1f, height)
}

/**
 * Fills rows left to right, and a short last row widens its cells. Example: 7 photos in 3 columns
 * gives 3 rows, the last holding one cell of width 1.
 */
private fun grid(count: Int, columnCount: Int): List<CollageCell> {
    val rowCount = ceil(count / columnCount.toFloat()).toInt()
    val cellHeight = 1f / rowCount
    return buildList {
        repeat(rowCount) { row ->
            val itemsInRow = minOf(columnCount, count - row * columnCount)
            val cellWidth = 1f / itemsInRow
            repeat(itemsInRow) { column ->
                add(CollageCell(column * cellWidth, row * cellHeight, cellWidth, cellHeight))
            }
        }
    }
}

/**
 * The first photo takes a full-height column of width focusShare at the left, and a grid of the
 * rest is scaled into the remaining width. Example: 3 photos with one column at 0.58 gives the
 * others left 0.58, width 0.42 and height 0.5.
 */
private fun featuredLeft(
    count: Int,
    secondaryColumns: Int,
    focusShare: Float = 0.58f
): List<CollageCell> {
    val rest = grid(count - 1, secondaryColumns).map {
        CollageCell(
            left = focusShare + it.left * (1f - focusShare),
            top = it.top,
            width = it.width * (1f - focusShare),
            height = it.height
        )
    }
    return listOf(CollageCell(0f, 0f, focusShare, 1f)) + rest
}

/**
 * Vertical counterpart of featuredLeft: a full-width top band of height focusShare, with the other
 * photos in a grid below it.
 */
private fun featuredTop(
    count: Int,
    secondaryColumns: Int,
    focusShare: Float = 0.58f
): List<CollageCell> {
    val rest = grid(count - 1, secondaryColumns).map {
        CollageCell(
            left = it.left,
            top = focusShare + it.top * (1f - focusShare),
            width = it.width,
            height = it.height * (1f - focusShare)
        )
    }
    return listOf(CollageCell(0f, 0f, 1f, focusShare)) + rest
}

/**
 * Reflects each cell horizontally, so left 0 with width 0.58 becomes left 0.42; the result is
 * clamped to 0..1.
 */
private fun List<CollageCell>.mirrorX(): List<CollageCell> = map {
    it.copy(left = (1f - it.left - it.width).coerceIn(0f, 1f))
}

/**
 * Vertical reflection: top becomes 1 - top - height, clamped to 0..1.
 */
private fun List<CollageCell>.mirrorY(): List<CollageCell> = map {
    it.copy(top = (1f - it.top - it.height).coerceIn(0f, 1f))
}
