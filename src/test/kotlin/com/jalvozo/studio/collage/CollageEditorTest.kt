/*
 * Drives the collage tool end to end through the activity's UI. It writes flat-colour PNGs into
 * the cache and answers the photo picker with them through Robolectric's shadow activity. It then
 * picks a template, ratio, gap, gap colour and rotation, recreates the activity, replaces two
 * cells and saves. Finally it decodes the saved PNG and samples pixels at cell centres and in the
 * gaps, then opens the signature step with the result. The helper pick only works after a click
 * has started the picker, because it answers whatever activity-for-result was started last.
 */
package com.jalvozo.studio.collage

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.jalvozo.studio.MainActivity
import com.jalvozo.studio.collage.model.templatesForPhotoCount
import com.jalvozo.studio.media.RecentWorks
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollageEditorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each photo is one flat colour, so any pixel inside its cell is enough to tell which photo
     * landed there.
     */
    private fun photo(name: String, color: Int): Uri {
        val file = File(rule.activity.cacheDir, "$name.png")
        Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .let { bitmap -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        return Uri.fromFile(file)
    }

    /**
     * uris must not be empty: the first Uri seeds the ClipData and the rest are appended, the
     * shape of a multi-select result. waitForIdle lets Compose take in the result before the next
     * assertion.
     */
    private fun pick(vararg uris: Uri) {
        val shadow = shadowOf(rule.activity)
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        rule.waitForIdle()
    }

    /**
     * Searches the whole tree, so it only shows that the text has appeared somewhere, such as the
     * home tile once the first screen is up.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // Each cell decodes its own photo on IO, so all three are waited for.
    private fun waitForCells() = rule.waitUntil(10_000) {
        (1..3).all { rule.onAllNodesWithContentDescription("第 $it 张照片").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun pickArrangeSaveAndSign() {
        val red = photo("red", Color.RED)
        val green = photo("green", Color.GREEN)
        val blue = photo("blue", Color.BLUE)
        val yellow = photo("yellow", Color.YELLOW)
        waitForText("自由拼图")
        rule.onNodeWithText("自由拼图").performClick()
        rule.onNodeWithText("选择照片").performClick()
        pick(red)
        // One photo on its own leaves the next step disabled.
        rule.onNodeWithText("下一步：编辑拼图").assertIsNotEnabled()
        rule.onNodeWithText("重新选择").performClick()
        pick(red, green, blue, yellow)
        // The fourth "×" removes yellow, leaving red, green and blue for the three-cell template.
        // Index 3 relies on the remove buttons being listed in pick order.
        rule.onAllNodesWithText("×")[3].performClick()
        rule.onNodeWithText("下一步：编辑拼图").assertIsEnabled().performClick()

        rule.onNodeWithText("左侧突出").performClick()
        rule.onNodeWithText("比例").performClick()
        rule.onNodeWithText("16:9").performClick()
        rule.onNodeWithText("间距").performClick()
        // The gap slider is the only node on this screen with SetProgress. The value 5 gives the
        // 5% gap measured after saving.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        rule.onNodeWithText("黑色间隙").performClick()
        waitForCells()
        // Turning the third cell cannot change the pixel checks, because a flat colour looks the
        // same when rotated.
        rule.onNodeWithContentDescription("第 3 张照片").performClick()
        rule.onNodeWithText("旋转 90°").performClick()
        // The choices survive the activity's recreation.
        rule.activityRule.scenario.recreate()
        waitForCells()
        // Replacing the second photo (green) with the blue one already shown is ignored; the first
        // (red) is replaced with a yellow one.
        listOf(2 to blue, 1 to yellow).forEach { (cell, uri) ->
            rule.onNodeWithContentDescription("第 $cell 张照片").performClick()
            rule.onNodeWithText("替换照片").performClick()
            val shadow = shadowOf(rule.activity)
            // The replace picker is answered with a single data Uri rather than ClipData, since
            // one photo replaces one cell.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.onNodeWithText("保存").performClick()
        waitForText("继续加签名")

        // single() also proves that none of the earlier steps saved a work.
        val work = RecentWorks.list(rule.activity).single()
        assertEquals("拼图", work.kind)
        val resolver = rule.activity.contentResolver
        val bytes = resolver.openInputStream(Uri.parse(work.uri))!!.use { it.readBytes() }
        // Bytes 1 to 3 of the standard PNG signature read "PNG".
        assertEquals("PNG", String(bytes, 1, 3))
        val saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // At 16:9 and 2048 px wide, the height is 2048 × 9 / 16 = 1152.
        assertEquals(2048, saved.width)
        assertEquals(1152, saved.height)
        // left_stack: the first photo fills the left 58%, the other two stack on the right.
        val cells = templatesForPhotoCount(3).single { it.title == "左侧突出" }.cells
        // After the replacements the cells hold yellow, then green (its replacement was ignored),
        // then blue. Each cell's centre fraction is scaled by the bitmap size. For the left cell,
        // for example, the centre x is about 0.29 × 2048 ≈ 593.
        listOf(Color.YELLOW, Color.GREEN, Color.BLUE).zip(cells).forEach { (color, cell) ->
            val x = ((cell.left + cell.width / 2) * saved.width).toInt()
            val y = ((cell.top + cell.height / 2) * saved.height).toInt()
            assertEquals(Integer.toHexString(color), Integer.toHexString(saved.getPixel(x, y)))
        }
        // The 5% gap (57.6 px) between the left photo and the right ones, and between the right two.
        assertEquals(Color.BLACK, saved.getPixel((0.58f * saved.width).toInt(), saved.height / 4))
        // 0.79 × 2048 ≈ 1617 lies in the right column, and height / 2 = 576 falls in the gap
        // between the two stacked photos.
        assertEquals(Color.BLACK, saved.getPixel((0.79f * saved.width).toInt(), saved.height / 2))
        // 40 px left of the gap (x = 1147) is still yellow, so the gap does not eat into the left
        // photo that far.
        assertEquals(Color.YELLOW, saved.getPixel((0.58f * saved.width).toInt() - 40, saved.height / 4))

        rule.onNodeWithText("继续加签名").performClick()
        // The signature step reports the saved size, which shows it received the 2048 × 1152
        // collage.
        waitForText("2048 × 1152 · 拖动签名移动，双指缩放")
    }
}
