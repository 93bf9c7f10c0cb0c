/*
 * Tests the photo watermark path without UI. The first test imports through PhotoViewModel and
 * waits with waitFor, which pumps the main looper while IO runs. It expects an EXIF-rotated JPEG
 * to become upright and a wide photo to get a reduced preview. The second imports a patterned PNG
 * through PhotoRepository and exports it with a watermark straddling a stripe boundary. It then
 * compares every pixel with a reference drawn by WatermarkRenderer over the same pattern.
 */
package com.jalvozo.studio.watermark.photo

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.jalvozo.studio.waitFor
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun write(name: String, bitmap: Bitmap, format: Bitmap.CompressFormat) =
        File(app.cacheDir, name).also { file -> file.outputStream().use { bitmap.compress(format, 95, it) } }

    /**
     * Blue, with a 100 × 100 red square in the top-left corner, so a rotation shows where that
     * corner moves.
     */
    private fun photo(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.BLUE)
        Canvas(this).drawRect(0f, 0f, 100f, 100f, Paint().apply { color = Color.RED })
    }

    /**
     * A green diagonal stroke on a transparent 120 × 60 bitmap, used as the mark.
     */
    private fun signature() = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).drawLine(5f, 50f, 115f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 8f; color = Color.GREEN })
    }

    /**
     * Compares only the red, green and blue bytes, each within 40, and ignores alpha.
     */
    private fun near(pixel: Int, color: Int) =
        listOf(16, 8, 0).all { shift -> abs((pixel shr shift and 255) - (color shr shift and 255)) < 40 }

    @Test
    fun importTurnsExifRotatedJpegUprightAndReducesLargePreview() {
        val turned = write("turned.jpg", photo(300, 200), Bitmap.CompressFormat.JPEG)
        ExifInterface(turned.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val model = PhotoViewModel(app)
        model.importPhoto(Uri.fromFile(turned)) {}
        waitFor { model.state.value.photo != null }
        val upright = model.state.value.photo!!
        // Orientation 6 is EXIF ROTATE_90, and the reported size is already upright at 200 × 300.
        assertEquals(listOf(200, 300, 6), listOf(upright.width, upright.height, upright.orientation))
        assertEquals(listOf(200, 300), listOf(upright.preview.width, upright.preview.height))
        // Turned 90° clockwise, the raw top-left red block shows at the top right.
        assertTrue(near(upright.preview.getPixel(150, 50), Color.RED))
        assertTrue(near(upright.preview.getPixel(50, 50), Color.BLUE))

        model.importPhoto(Uri.fromFile(write("large.jpg", photo(3000, 1200), Bitmap.CompressFormat.JPEG))) {}
        waitFor { model.state.value.photo?.name == "large.jpg" }
        val large = model.state.value.photo!!
        // Orientation 1 is the normal, untransformed EXIF value.
        assertEquals(listOf(3000, 1200, 1), listOf(large.width, large.height, large.orientation))
        assertEquals(2048, large.preview.width)
        // A 3000 × 1200 photo scaled to 2048 wide gives a height of 2048 × 1200 / 3000 = 819.2, so
        // 818 to 820 allows for rounding.
        assertTrue(large.preview.height in 818..820)
    }

    @Test
    fun pngExportStreamsStripesThatDecodeToThePhotoWithItsWatermark() {
        val pattern = Bitmap.createBitmap(200, 700, Bitmap.Config.ARGB_8888)
        // Each pixel encodes its x and y in its channels, so a stripe written at the wrong row
        // would show up in the comparison.
        for (y in 0 until 700) for (x in 0 until 200) pattern.setPixel(x, y, Color.rgb(x, y % 256, (x + y) % 256))
        val photo = PhotoRepository(File(app.cacheDir, "png-test"))
            .import(app.contentResolver, Uri.fromFile(write("pattern.png", pattern, Bitmap.CompressFormat.PNG)))
        val mark = signature()
        // The mark straddles row 512, where the second 512-row stripe begins.
        val pose = WatermarkPose(0.5f, 512f / 700f, 0.5f)
        // The same positional values (0.8f, 2) go to WatermarkRenderer.draw for the reference, so
        // both images are drawn alike.
        val exported = PhotoExporter(app).render(PhotoExportRequest(photo, mark, pose, 0.8f, 2, PhotoFormat.PNG, 100))

        val decoded = BitmapFactory.decodeFile(exported.file.path)
        val expected = pattern.copy(Bitmap.Config.ARGB_8888, true)
        WatermarkRenderer.draw(Canvas(expected), 200f, 700f, mark, pose, 0.8f, 2)
        assertEquals(listOf(200, 700), listOf(decoded.width, decoded.height))
        var worst = 0
        for (y in 0 until 700) for (x in 0 until 200) {
            val a = decoded.getPixel(x, y)
            val b = expected.getPixel(x, y)
            // Compares all four channels, alpha included. A largest difference of 1 allows for
            // rounding only.
            worst = maxOf(worst, listOf(24, 16, 8, 0).maxOf { abs((a ushr it and 255) - (b ushr it and 255)) })
        }
        assertTrue("largest channel difference $worst", worst <= 1)
        // (100, 512) is the mark's centre, on the green ink.
        val ink = decoded.getPixel(100, 512)
        assertTrue(Color.green(ink) > 180 && Color.red(ink) < 60)
    }
}
