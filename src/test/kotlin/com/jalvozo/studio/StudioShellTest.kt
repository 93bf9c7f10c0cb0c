/*
 * Runs MainActivity under Robolectric and drives the home shell by visible text. The tests check
 * the opening screen, that tiles open their tools and back returns, the recent works list and its
 * share dialog, and the links on the about page. Works are added through RecentWorks directly,
 * with cache-folder PNGs, and started intents are read from Robolectric's shadow activity and
 * application. One test also writes a screenshot of the home screen.
 */
package com.jalvozo.studio

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.text.TextLayoutResult
import com.jalvozo.studio.media.RecentWorks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode is needed for real bitmap compression and for captureToImage.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudioShellTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun shown(text: String) = rule.onNodeWithText(text).assertIsDisplayed()
    /**
     * Goes through the dispatcher on the UI thread, so registered BackHandlers run as they do for
     * a system back.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun addWork(name: String) {
        // Writes a solid 40 × 30 PNG into the cache folder and registers its file URI as a recent
        // work.
        val file = File(rule.activity.cacheDir, "$name.png")
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3060A0.toInt()) }
            .let { bitmap -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        RecentWorks.add(rule.activity, Uri.fromFile(file), name, "作品 $name")
    }

    /** Also the README's start command: it saves the first screen, at a phone's size, to target/screenshots/home.png. */
    @Test
    @Config(qualifiers = "w393dp-h851dp")
    fun startShowsOpeningThenHome() {
        rule.waitForIdle()
        shown("JALVOZO STUDIO")
        listOf("关于", "创意编辑", "自由拼图", "签名水印", "色彩取样卡", "完成并保存的作品会出现在这里").forEach(::shown)
        // Each tile's title and subtitle fit whole, none cut short.
        listOf("创意编辑", "黑白之间 · 留住色彩", "自由拼图", "组合你的瞬间", "签名水印", "给作品留下署名", "色彩取样卡", "收集照片的颜色").forEach { text ->
            val layouts = mutableListOf<TextLayoutResult>()
            // The unmerged tree reaches the text node itself, and single() fails unless exactly
            // one layout is returned.
            rule.onNodeWithText(text, useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            assertFalse(text, layouts.single().didOverflowHeight)
        }
        // A relative path, so the file lands under the directory the test JVM was started in.
        val screenshot = File("target/screenshots").apply { mkdirs() }.resolve("home.png")
        screenshot.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${screenshot.absolutePath}")
    }

    @Test
    fun tilesOpenTheirRoutesAndBackReturnsHomeReloaded() {
        // The home tile disappearing shows the route changed.
        click("自由拼图"); rule.onNodeWithText("创意编辑").assertDoesNotExist()
        back(); shown("创意编辑")
        click("色彩取样卡"); rule.onNodeWithText("创意编辑").assertDoesNotExist()
        // This tool's own back button is used instead of a system back.
        click("返回"); shown("色彩取样卡")
        click("签名水印"); rule.onNodeWithText("创意编辑").assertDoesNotExist()
        back(); shown("签名水印")
        // The edit tile asks the photo picker first.
        click("创意编辑")
        // The edit tile opens the system photo picker instead of a screen.
        assertEquals("android.provider.action.PICK_IMAGES", shadowOf(rule.activity).nextStartedActivityForResult.intent.action)
        // Works saved meanwhile show after coming back home: the strip reloads.
        addWork("a"); addWork("b"); addWork("c"); addWork("d")
        // The strip still reads 0 because it loaded before the works were added; returning home
        // shows 4 with the last-added first.
        click("查看全部 0  →"); shown("最新保存的作品排在最前面")
        click("返回"); shown("查看全部 4  →"); shown("最新 · 作品 d")
        click("关于"); shown("版本 1.0")
        back(); shown("JALVOZO STUDIO")
    }

    @Test
    fun recentWorksListNewestFirstAndTheirDialog() {
        addWork("old"); addWork("new")
        click("最近作品")
        // The smaller y is nearer the top, so the newest work is listed above the older one.
        assertTrue(rule.onNodeWithText("new").fetchSemanticsNode().positionInRoot.y < rule.onNodeWithText("old").fetchSemanticsNode().positionInRoot.y)
        click("new"); click("分享")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(RecentWorks.list(rule.activity).first().uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        // With nothing to take the share, its error shows.
        shadowOf(rule.activity.application).checkActivities(true)
        click("分享"); shown("无法分享这张作品")
        click("知道了"); click("关闭")
        // Once closed, no share button remains on screen.
        rule.onNodeWithText("分享").assertDoesNotExist()
    }

    @Test
    fun aboutOpensLinksOrSaysItCannot() {
        click("关于"); shown("版本 1.0")
        // The feedback link sits below the fold and must be scrolled into view before clicking.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("反馈问题"))
        click("GitHub · 项目主页")
        val view = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Only the scheme is checked, not the full link.
        assertTrue(view.dataString!!.startsWith("https://"))
        shadowOf(rule.activity.application).checkActivities(true)
        click("反馈问题"); shown("无法打开链接")
        click("知道了"); rule.onNodeWithText("无法打开链接").assertDoesNotExist()
    }

    @Test
    fun recentWorksKeepThirtyNewestFirstOncePerUri() {
        val context = rule.activity
        // 32 distinct URIs go in, then URI 5 is added again under a new name. The list keeps 30,
        // puts the re-added one first, and holds it once.
        repeat(32) { RecentWorks.add(context, Uri.parse("content://works/$it"), "w$it", "k") }
        RecentWorks.add(context, Uri.parse("content://works/5"), "again", "k")
        val works = RecentWorks.list(context)
        assertEquals(30, works.size)
        assertEquals(listOf("again", "w31", "w30"), works.take(3).map { it.name })
        assertEquals(1, works.count { it.uri == "content://works/5" })
    }
}
