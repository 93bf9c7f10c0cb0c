/*
 * Tests the colour card tool. The UI test paints a 2×2 block photo, picks it, asks for four
 * colours at 4:5 and saves. It then decodes the saved PNG from recent works and checks the size
 * and the exact swatch colours in dark-to-light order. ExtractColorsTest calls extractColors
 * directly on a fully transparent bitmap and on a near-flat one.
 */
package com.jalvozo.studio.palette

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalvozo.studio.MainActivity
import com.jalvozo.studio.media.RecentWorks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorCardTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun fourBlocksGiveFourSwatchesDarkToLightAndSaveA1600WidePng() {
        // Channel values at the middle of extractColors' 8-wide buckets come back exactly; listed dark to light.
        val blocks = listOf(Color.rgb(36, 52, 148), Color.rgb(196, 52, 44), Color.rgb(68, 196, 84), Color.rgb(244, 228, 68))
        val photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // x / 100 + y / 100 × 2 numbers the quadrants 0 to 3, and listOf(3, 0, 2, 1) maps them to
        // blocks. The top-left quadrant, for example, gets blocks[3] (yellow), so the expected
        // swatch order cannot come from position.
        for (x in 0 until 200) for (y in 0 until 200) photo.setPixel(x, y, blocks[listOf(3, 0, 2, 1)[x / 100 + y / 100 * 2]])
        val file = File(rule.activity.cacheDir, "blocks.png")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }

        rule.waitUntil(5_000) { rule.onAllNodesWithText("色彩取样卡").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("色彩取样卡").performClick()
        rule.onNodeWithText("选择照片").performClick()
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.onNodeWithText("4 色").performClick()
        rule.onNodeWithText("4:5").performClick()
        // At 4:5 and 1600 px wide, the card is 2000 px high.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("PNG · 1600 × 2000", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The save button is scrolled into view before clicking, since it sits below the preview.
        rule.onNodeWithText("保存色卡").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("已保存到相册").fetchSemanticsNodes().isNotEmpty() }

        val work = RecentWorks.list(rule.activity).first()
        assertEquals("色彩取样卡", work.kind)
        val card = rule.activity.contentResolver.openInputStream(Uri.parse(work.uri)).use { BitmapFactory.decodeStream(it) }
        assertEquals(1600, card.width); assertEquals(2000, card.height)
        // Four cells of 376 px from x = 48; each swatch circle is centred 185 px above the bottom.
        assertEquals(blocks, List(4) { card.getPixel(48 + 376 * it + 188, 2000 - 185) })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExtractColorsTest {
    @Test
    fun extractColorsRefusesTransparentAndGivesFewerForNearFlat() {
        // A freshly created ARGB_8888 bitmap is fully transparent, so extraction throws
        // IllegalArgumentException with this message.
        val error = assertThrows(IllegalArgumentException::class.java) { extractColors(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), 5) }
        assertEquals("图片完全透明，无法提取颜色。", error.message)
        val flat = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(120, 120, 120)) }
        for (x in 0 until 30) for (y in 0 until 60) flat.setPixel(x, y, Color.rgb(128, 122, 120))
        // Half grey (120, 120, 120) and half (128, 122, 120) are close enough that fewer than the
        // five requested colours come back.
        assertTrue(extractColors(flat, 5).size < 5)
    }
}
