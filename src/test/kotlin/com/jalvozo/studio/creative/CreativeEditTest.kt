/*
 * UI tests of the creative-edit tool. pickHalves writes a JPEG that is red on the left and blue on
 * the right, optionally tags it with an EXIF orientation, opens the tool and answers its picker.
 * saveAndRead then saves the result and decodes it back from recent works. The checks expect
 * original colour inside the colour window and grey outside it, an EXIF-turned photo saved upright
 * at its displayed size, and no file left behind when a PNG export is cancelled.
 */
package com.jalvozo.studio.creative

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Path
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.jalvozo.studio.MainActivity
import com.jalvozo.studio.media.RecentWorks
import com.jalvozo.studio.watermark.photo.ImportedPhoto
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreativeEditTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Neither colour is grey, so assertColour can tell them apart within its ±24 tolerance and
     * assertGrey rejects both.
     */
    private val red = Color.rgb(220, 30, 30)
    private val blue = Color.rgb(30, 40, 220)

    /** Writes a JPEG whose left half is red and right half blue, and picks it from the "创意编辑" tile. */
    private fun pickHalves(width: Int, height: Int, orientation: String? = null): Bitmap {
        val photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(blue); for (x in 0 until width / 2) for (y in 0 until height) setPixel(x, y, red)
        }
        val file = File(rule.activity.cacheDir, "halves.jpg")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // The EXIF tag is written after compressing because Bitmap.compress writes no orientation.
        // ExifInterface then rewrites the file in place.
        orientation?.let { ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, it); saveAttributes() } }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("创意编辑").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("创意编辑").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // Answers the picker the tile's click started, using a single data Uri.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // An enabled "保存" marks the point where the picked photo has loaded into the editor.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("保存") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return photo
    }

    /** Saves, checks no storage permission is asked on SDK 35, and returns the saved JPEG from recent works. */
    private fun saveAndRead(): Bitmap {
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("作品已保存到相册").fetchSemanticsNodes().isNotEmpty() }
        assertNull(shadowOf(rule.activity).lastRequestedPermission)
        val work = RecentWorks.list(rule.activity).first()
        return rule.activity.contentResolver.openInputStream(Uri.parse(work.uri)).use { BitmapFactory.decodeStream(it) }
    }

    /**
     * Every RGB channel must be within 24 of the expected colour, which absorbs JPEG drift. The
     * message carries the actual ARGB value.
     */
    private fun assertColour(expected: Int, actual: Int) =
        assertTrue("%08X".format(actual), abs(Color.red(expected) - Color.red(actual)) < 24 && abs(Color.green(expected) - Color.green(actual)) < 24 && abs(Color.blue(expected) - Color.blue(actual)) < 24)

    /**
     * Grey here means the three channels lie within 10 of each other, whatever the brightness.
     */
    private fun assertGrey(actual: Int) =
        assertTrue("%08X".format(actual), abs(Color.red(actual) - Color.green(actual)) < 10 && abs(Color.green(actual) - Color.blue(actual)) < 10)

    @Test
    fun circleWindowOverRedHalfSavesColourInsideGreyOutsideThenSigns() {
        pickHalves(400, 300)
        rule.onNodeWithText("圆形").performClick()
        // The shape's slider is the only node on this screen with SetProgress.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        // The preview canvas sits between the subtitle and the scrolling controls, centred, at the photo's ratio.
        val gap = with(rule.density) { 12.dp.toPx() }
        val above = rule.onNodeWithText("拖动移动色彩区域 · 双指缩放").fetchSemanticsNode().boundsInRoot.bottom + gap
        val controls = rule.onNode(hasScrollAction()).fetchSemanticsNode().boundsInRoot
        // The canvas is as wide as the controls unless the free height × 4/3 is smaller, since the
        // 400 × 300 photo is 4:3.
        val canvasWidth = minOf(controls.width, (controls.top - gap - above) * 4f / 3f)
        // Dragging a quarter of the width left moves the window's centre to x = 0.25, the middle of the red half.
        rule.onRoot().performTouchInput { down(Offset(controls.center.x, (above + controls.top - gap) / 2)); moveBy(Offset(-canvasWidth / 4, 0f)); up() }
        val saved = saveAndRead()
        assertEquals(400, saved.width); assertEquals(300, saved.height)
        // x = 100 is 0.25 × 400, the dragged window centre, and y = 150 is the vertical middle.
        assertColour(red, saved.getPixel(100, 150))
        // The points to the left, above and over the blue half all fall outside the circle, so
        // each must come out grey.
        listOf(30 to 150, 100 to 30, 300 to 150).forEach { (x, y) -> assertGrey(saved.getPixel(x, y)) }

        rule.onNodeWithText("返回编辑").performClick()
        rule.onNodeWithText("继续加签名").performClick()
        // The signature step shows the saved 400 × 300 size, so the result is handed on.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("400 × 300 · 拖动签名移动，双指缩放").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun exifRotatedPhotoIsSavedUprightAtDisplayedSize() {
        // Stored 400×200 with the red half on the left; EXIF 6 turns it a quarter clockwise, red on top.
        pickHalves(400, 200, ExifInterface.ORIENTATION_ROTATE_90.toString())
        val saved = saveAndRead()
        // The stored width and height are swapped, giving an upright 200 × 400 image.
        assertEquals(200, saved.width); assertEquals(400, saved.height)
        // The default rectangle window spans y 125..275 around the centre.
        assertColour(red, saved.getPixel(100, 150))
        // After the turn, red fills y < 200 and blue fills y ≥ 200, so y = 150 and y = 250 sample
        // both colours inside the window.
        assertColour(blue, saved.getPixel(100, 250))
        assertGrey(saved.getPixel(100, 20))
    }

    @Test
    fun pngExportCancelledPartwayLeavesNoFile() {
        // 300 rows make three 128-row stripes; the export is cancelled after the first one is written.
        val source = File(rule.activity.cacheDir, "tall.png")
        // A flat 10 × 300 red PNG, small in width so every stripe is cheap.
        val photo = Bitmap.createBitmap(10, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(red) }
        source.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val output = File(rule.activity.cacheDir, "exports/partial.png")
        // runCatching wraps runBlocking so the CancellationException thrown by the trailing lambda
        // is captured rather than failing the test directly.
        val result = runCatching {
            runBlocking {
                CreativePngExporter.render(ImportedPhoto(source, "tall.png", 10, 300, photo, 1), Path(), output) {
                    throw CancellationException("cancelled")
                }
            }
        }
        assertTrue(result.exceptionOrNull() is CancellationException)
        // The output path must not exist after the cancelled export.
        assertFalse(output.exists())
    }
}
