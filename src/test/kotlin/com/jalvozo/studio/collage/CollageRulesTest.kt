/*
 * Tests collage rules below the UI. The first test checks how templatesForPhotoCount removes
 * repeated layouts, caps the list and orders it. The second builds source bitmaps whose regions
 * are known (red and blue halves, 1 px stripes) and exports them with CollageExporter into a byte
 * stream. It then decodes the result and samples pixels at fractions of the output size, checking
 * EXIF orientation, transform quarter turns, zoom with offset, and decoding a zoomed photo at the
 * size it is drawn.
 */
package com.jalvozo.studio.collage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import com.jalvozo.studio.collage.export.CollageExporter
import com.jalvozo.studio.collage.model.CollageCell
import com.jalvozo.studio.collage.model.CollageRatio
import com.jalvozo.studio.collage.model.CollageTemplate
import com.jalvozo.studio.collage.model.PhotoTransform
import com.jalvozo.studio.collage.model.templatesForPhotoCount
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollageRulesTest {
    @Test
    fun templatesDropRepeatedLayoutsThenKeepFourteen() {
        for (count in 3..9) {
            val templates = templatesForPhotoCount(count)
            // Each template's cell geometry becomes one string key, so two templates with
            // identical cells compare equal whatever their id or title.
            val layouts = templates.map { t -> t.cells.joinToString("|") { "${it.left},${it.top},${it.width},${it.height}" } }
            assertEquals(layouts.size, layouts.distinct().size)
            // Holds for every count from 3 to 9: at most 14 templates, each with exactly as many
            // cells as photos.
            assertTrue(templates.size <= 14 && templates.all { it.cells.size == count })
        }
        // 16 candidates: for 3 photos grid_3 is one row like columns, and top_grid/bottom_grid repeat
        // top_row/bottom_row, so 13 remain; from 4 photos on all 16 differ and the last two are cut.
        val three = templatesForPhotoCount(3).map { it.id }
        assertEquals(13, three.size)
        assertTrue("3_columns" !in three && "3_top_grid" !in three && "3_bottom_grid" !in three)
        val four = templatesForPhotoCount(4).map { it.id }
        assertEquals(14, four.size)
        // The kept list starts with the two grids, then columns, then rows.
        assertEquals(listOf("4_grid_2", "4_grid_3", "4_columns", "4_rows"), four.take(4))
        assertEquals("4_right_dense", four.last())
        // Two photos give 10 templates, while one photo and ten photos both give none.
        assertEquals(10, templatesForPhotoCount(2).size)
        assertEquals(0, templatesForPhotoCount(1).size + templatesForPhotoCount(10).size)
    }

    @Test
    fun exporterAppliesExifTurnsZoomAndOffset() {
        val context = RuntimeEnvironment.getApplication()
        // Left half red, right half blue.
        val halves = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            for (x in 0 until 50) for (y in 0 until 100) setPixel(x, y, Color.RED)
        }
        fun write(name: String, format: Bitmap.CompressFormat): File =
            File(context.cacheDir, name).apply { outputStream().use { halves.compress(format, 100, it) } }
        val png = write("halves.png", Bitmap.CompressFormat.PNG)
        val jpeg = write("halves.jpg", Bitmap.CompressFormat.JPEG)
        ExifInterface(jpeg.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        // Three equal full-height strips: cell i spans x from i/3 to (i+1)/3.
        val thirds = List(3) { CollageCell(it / 3f, 0f, 1f / 3f, 1f) }
        // The same halves image arrives three ways: a PNG turned by its transform, a JPEG turned
        // only by its EXIF tag, and a PNG zoomed and shifted.
        val request = CollageExporter.Request(
            photoUris = listOf(Uri.fromFile(png), Uri.fromFile(jpeg), Uri.fromFile(png)),
            ratio = CollageRatio("r", "3:2", 3, 2),
            template = CollageTemplate("thirds", 3, "thirds", thirds),
            transforms = listOf(
                PhotoTransform(clockwiseQuarterTurns = 1),
                PhotoTransform(),
                // Zoomed twice and moved right by a whole cell: the red half fills the cell.
                PhotoTransform(zoom = 2f, offsetX = 1f)
            )
        )
        val bytes = ByteArrayOutputStream().also { CollageExporter.export(context.contentResolver, it, request) }.toByteArray()
        val out = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(2048, out.width)
        // At 3:2 and 2048 px wide, the height is 2048 × 2 / 3 = 1365.33, truncated to 1365.
        assertEquals(1365, out.height)
        // Uses wide thresholds because JPEG coding and resampling shift exact values. Any other
        // pixel is returned as hex, so a failure shows what was found.
        fun colourAt(x: Float, y: Float): String {
            val pixel = out.getPixel((x * out.width).toInt(), (y * out.height).toInt())
            return when {
                Color.red(pixel) > 180 && Color.blue(pixel) < 80 -> "red"
                Color.blue(pixel) > 180 && Color.red(pixel) < 80 -> "blue"
                else -> Integer.toHexString(pixel)
            }
        }
        // A clockwise quarter turn, by the transform or by the EXIF orientation, puts the left half on top.
        for (x in listOf(1 / 6f, 3 / 6f)) {
            assertEquals("red", colourAt(x, 0.25f))
            assertEquals("blue", colourAt(x, 0.75f))
        }
        // 0.70, 0.83 and 0.96 spread across the third cell, which runs from x ≈ 0.667 to 1.
        for (x in listOf(0.70f, 0.83f, 0.96f)) assertEquals("red", colourAt(x, 0.5f))

        // Transpose mirrors across the main diagonal, so the left half goes on top.
        ExifInterface(jpeg.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_TRANSPOSE.toString())
            saveAttributes()
        }
        // Decodes with a 100 × 100 target. The red sample at (50, 10) and the blue one at (50, 90)
        // expect the transpose tag to be applied while decoding.
        val transposed = CollageExporter.decodeSampled(context.contentResolver, Uri.fromFile(jpeg), 100, 100)
        assertTrue(Color.red(transposed.getPixel(50, 10)) > 180 && Color.blue(transposed.getPixel(50, 90)) > 180)

        // A zoomed photo is decoded at its drawn size: 1 px stripes in a 512 px cell at zoom 2 stay sharp.
        val stripes = File(context.cacheDir, "stripes.png").apply {
            val bitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888)
            for (x in 0 until 1024) for (y in 0 until 1024) bitmap.setPixel(x, y, if (x % 2 == 0) Color.BLACK else Color.WHITE)
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val zoomed = ByteArrayOutputStream().also {
            CollageExporter.export(context.contentResolver, it, CollageExporter.Request(
                listOf(Uri.fromFile(stripes)), CollageRatio("r", "1:1", 1, 1),
                CollageTemplate("corner", 1, "corner", listOf(CollageCell(0f, 0f, 0.25f, 0.25f))), listOf(PhotoTransform(zoom = 2f))
            ))
        }.toByteArray().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Neighbouring pixels in x 100..120 must differ by more than 128 in red. If the photo were
        // decoded down to the cell size first, the stripes would blur towards grey and fail this
        // check.
        for (x in 100 until 120) assertTrue(Math.abs(Color.red(zoomed.getPixel(x, 100)) - Color.red(zoomed.getPixel(x + 1, 100))) > 128)
    }
}
