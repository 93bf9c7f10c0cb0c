/*
 * Drives the signature-watermark tool through MainActivity. It covers the signature library,
 * handwriting, PNG import, extraction, saving and sharing a watermarked photo, the hand-over from
 * recent works, batch runs and presets. Pickers and document requests are answered through the
 * shadow activity with answer(), which must follow the click that started them. Results are read
 * from the activity's view models (signatures, extraction, photos, batch) and from saved files.
 * waitFor pumps the main looper between polls, because state arrives from IO threads.
 */
package com.jalvozo.studio.watermark.ui

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import com.jalvozo.studio.MainActivity
import com.jalvozo.studio.media.RecentWorks
import com.jalvozo.studio.waitFor
import com.jalvozo.studio.watermark.photo.BatchStudioViewModel
import com.jalvozo.studio.watermark.signature.SignatureViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudioAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so after scenario.recreate() it returns the new
     * activity instance.
     */
    private val activity get() = rule.activity

    /**
     * shown matches any node, dialogs included. node leaves out dialog descendants so that text
     * repeated in an open dialog does not make the match ambiguous.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun node(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and !hasAnyAncestor(isDialog()))
    // A semantic click, since a snackbar may cover the bottom of the small test screen.
    private fun click(text: String) = node(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    // The library lists its signatures once their IO load ends, so a card is waited for.
    private fun described(text: String): SemanticsNodeInteraction {
        waitFor { rule.onAllNodes(hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithContentDescription(text)
    }
    /**
     * The dialog-only counterpart of node, for buttons such as "保存" that also appear behind the
     * dialog.
     */
    private fun dialogClick(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /**
     * Waits for the home tile, opens the watermark tool and waits for its "签名库" entry. If then is
     * given, it also clicks that text.
     */
    private fun openTool(then: String? = null) {
        waitFor { shown("签名水印") }
        rule.onNodeWithText("签名水印").performClick()
        waitFor { shown("签名库") }
        then?.let(::click)
    }

    /** Answers the picker or document request the last click started. */
    private fun answer(vararg uris: Uri) {
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult
        val data = Intent()
        // One Uri goes in data, as a single picker returns. Several go in ClipData, as a
        // multi-select picker returns.
        if (uris.size == 1) data.data = uris[0]
        else data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /**
     * By default this is a white JPEG with a dark line from 20% to 80% of the width, height / 10
     * thick, drawn with Paint's default black colour. ink = false leaves the image blank.
     */
    private fun image(name: String, width: Int, height: Int, background: Int = Color.WHITE, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, ink: Boolean = true): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(background) }
        if (ink) Canvas(bitmap).drawLine(width * .2f, height * .5f, width * .8f, height * .45f, Paint().apply { strokeWidth = height / 10f })
        val file = File(activity.cacheDir, name)
        file.outputStream().use { bitmap.compress(format, 95, it) }
        return Uri.fromFile(file)
    }

    /**
     * Waits for the name field inside the dialog, replaces its text, saves, then waits until the
     * view model lists an asset with that name.
     */
    private fun saveName(name: String) {
        waitFor { rule.onAllNodes(hasText("签名名称")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("签名名称") and hasAnyAncestor(isDialog())).performTextReplacement(name)
        dialogClick("保存")
        waitFor { activity.signatures.state.value.assets.any { it.name == name } }
    }

    @Test
    fun libraryShowsBundledSignaturesAndUsesRenamesDeletes() {
        openTool("签名库")
        val use = described("使用签名：Quillmark 演示 · 黑色").performScrollTo()
        // Waits for the preview too, so the bundled signature's bitmap has loaded before it is
        // used.
        waitFor { rule.onAllNodes(hasContentDescription("签名预览：Quillmark 演示 · 黑色")).fetchSemanticsNodes().isNotEmpty() }
        use.performSemanticsAction(SemanticsActions.OnClick)
        waitFor { activity.signatures.state.value.selectedBitmap != null && shown("当前签名：Quillmark 演示 · 黑色") }

        click("签名库")
        rule.onNodeWithContentDescription("管理签名 Quillmark 演示 · 白色").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        click("重命名")
        // A 41-character name must leave the dialog's save button disabled.
        rule.onNode(hasText("签名名称") and hasAnyAncestor(isDialog())).performTextReplacement("x".repeat(41))
        rule.onNode(hasText("保存") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        saveName("白色签名")
        rule.onNodeWithContentDescription("管理签名 白色签名").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        click("删除")
        waitFor { activity.signatures.state.value.assets.none { it.name == "白色签名" } }
        // A later start lists what is left and adds no bundled signature back.
        val later = SignatureViewModel(activity.application)
        waitFor { later.state.value.loaded }
        assertEquals(activity.signatures.state.value.assets, later.state.value.assets)
    }

    @Test
    fun handwrittenSignatureIsDrawnUndoneAndSaved() {
        openTool("签名库")
        click("手写")
        // Sets the pen to 20 before drawing, so every stroke records width 20.
        rule.onNodeWithContentDescription("笔画粗细").performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        // Two separate swipes, across 30%–40% and 60%–70% of the height, make two strokes.
        repeat(2) { row -> rule.onNodeWithTag("handwriting").performTouchInput { swipe(Offset(width * .2f, height * (.3f + row * .3f)), Offset(width * .8f, height * (.4f + row * .3f)), 200) } }
        val state = activity.signatures.state
        assertEquals(listOf(20f, 20f), state.value.strokes.map { it.width })
        click("撤销")
        assertEquals(1, state.value.strokes.size)
        click("重做")
        assertEquals(2, state.value.strokes.size)

        // Leaving a draft asks first.
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        dialogClick("继续编辑")
        click("保存")
        waitFor { shown("保存手写签名") }
        saveName("我的手写")
        waitFor { shown("我的手写") }
        assertTrue(state.value.strokes.isEmpty())
        assertEquals("我的手写", state.value.selected?.name)
        // Saved as a PNG cropped to the ink: clear beside it, opaque on it.
        val png = BitmapFactory.decodeFile(File(activity.filesDir, "signatures/${state.value.selected!!.id}.png").path)
        // The top-right corner is fully transparent, and at least one pixel down the middle column
        // is fully opaque.
        assertEquals(0, Color.alpha(png.getPixel(png.width - 1, 0)))
        assertTrue((0 until png.height).any { Color.alpha(png.getPixel(png.width / 2, it)) == 255 })
    }

    @Test
    fun pngImportRejectsOtherFormatsAndSavesAPng() {
        openTool("签名库")
        click("导入 PNG")
        // A JPEG is refused with the format message.
        answer(image("photo.jpg", 60, 40))
        waitFor { shown("请选择 PNG 格式图片。") }
        click("导入 PNG")
        // The file is 24 × 1024 × 1024 + 1 bytes, one byte over the limit, and the test expects
        // the size message for it.
        answer(Uri.fromFile(File(activity.cacheDir, "huge.png").apply { writeBytes(ByteArray(24 * 1024 * 1024 + 1)) }))
        waitFor { shown("PNG 文件过大，请选择 24 MB 以内的签名图片。") }

        click("导入 PNG")
        // A transparent-background PNG with a line: the pending import reports hasTransparency.
        answer(image("ink.png", 300, 100, Color.TRANSPARENT, Bitmap.CompressFormat.PNG))
        waitFor { shown("保存导入签名") }
        assertTrue(activity.signatures.state.value.pending!!.hasTransparency)
        saveName("导入的签名")
    }

    @Test
    fun extractionExportsATransparentPngAndBecomesASignature() {
        openTool("签名库")
        click("提取")
        click("选择照片")
        answer(image("paper.jpg", 400, 300))
        val state = activity.extraction.state
        waitFor { state.value.result != null }
        // After a first box is committed, a second one follows the finger while it is drawn.
        val crop = rule.onNodeWithTag("extractionCrop").performScrollTo()
        // The first drag, from 10% to 40%, commits a box whose right edge is below half the width.
        crop.performTouchInput { down(percentOffset(.1f, .1f)); moveTo(percentOffset(.4f, .4f)); up() }
        waitFor { state.value.settings.crop.right < .5f }
        // No up() yet, so the second box is still being drawn when the image is captured.
        crop.performTouchInput { down(percentOffset(.5f, .2f)); moveTo(percentOffset(.9f, .8f)) }
        val drawn = crop.captureToImage().asAndroidBitmap()
        // At 70%, 70%, inside the box being drawn, the captured preview shows a strongly red
        // pixel.
        assertTrue(Color.red(drawn.getPixel(drawn.width * 7 / 10, drawn.height * 7 / 10)) > 200)
        crop.performTouchInput { up() }
        // Lifting the finger commits the second box, which starts at 50%, and a new result is
        // computed.
        waitFor { state.value.settings.crop.left > .45f && state.value.result != null }

        click("导出透明 PNG")
        val target = File(activity.cacheDir, "exported.png")
        // The export's document request is answered with a cache file, which is then decoded to
        // check its alpha.
        answer(Uri.fromFile(target))
        waitFor { target.length() > 0 && !state.value.exporting }
        val png = BitmapFactory.decodeFile(target.path)
        assertEquals(0, Color.alpha(png.getPixel(0, 0)))
        // The corner is fully transparent, and at least one pixel in the middle row is fully
        // opaque.
        assertTrue((0 until png.width).any { Color.alpha(png.getPixel(it, png.height / 2)) == 255 })

        rule.waitForIdle()
        // With a result on screen, back asks "放弃提取结果？". Continuing keeps the result so it can be
        // used as a signature.
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        waitFor { shown("放弃提取结果？") }
        dialogClick("继续编辑")
        click("用作签名")
        saveName("提取的签名")
        // After saving, the extraction source is cleared and the new signature is listed.
        waitFor { state.value.source == null && shown("提取的签名") }
    }

    @Test
    fun watermarkedPhotoIsSavedAtFullSizeAndShared() {
        openTool("选择照片")
        // A blank 800 × 600 photo, so any dark pixel after saving belongs to the mark.
        answer(image("white.jpg", 800, 600, ink = false))
        waitFor { activity.photos.state.value.photo != null }
        // Drags from near the mark's default spot at 85%, 86% to 30%, 40%.
        rule.onNodeWithTag("photoCanvas").performTouchInput { swipe(Offset(width * .85f, height * .86f), Offset(width * .3f, height * .4f), 300) }
        val pose = rule.onNodeWithTag("photoCanvas").fetchSemanticsNode().config[SemanticsProperties.StateDescription]
        // The canvas state description holds the mark's centre as two whole percentages, read back
        // here as fractions.
        val (x, y) = Regex("(\\d+)% (\\d+)%").find(pose)!!.destructured.toList().map { it.toInt() / 100f }
        click("黑色")
        click("保存到相册")
        waitFor { activity.photos.state.value.saved != null }
        val saved = activity.photos.state.value.saved!!
        val photo = activity.contentResolver.openInputStream(saved.uri)!!.use(BitmapFactory::decodeStream)
        assertEquals(800 to 600, photo.width to photo.height)
        // Counts pixels with red below 100 in a 121 × 51 box around a point given as fractions of
        // the 800 × 600 image.
        fun dark(cx: Float, cy: Float) = (-60..60).sumOf { dx -> (-25..25).count { dy -> Color.red(photo.getPixel((cx * 800).toInt() + dx, (cy * 600).toInt() + dy)) < 100 } }
        assertTrue(dark(x, y) > 30)
        // Nothing dark is left at the starting spot, so the mark moved rather than being copied.
        assertEquals(0, dark(.85f, .86f))
        assertEquals(saved.uri.toString(), RecentWorks.list(activity).first().uri)

        click("分享")
        var chooser: Intent? = null
        // The share is started from a LaunchedEffect, which runs when compose is idled.
        waitFor { rule.waitForIdle(); chooser = chooser ?: generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; chooser != null }
        val stream = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream has to come through the exports content provider, not from a file Uri.
        assertEquals("com.jalvozo.studio.exports", stream.authority)
    }

    @Test
    fun photoHandedOverFromRecentWorksIsImportedOnce() {
        // Records an existing JPEG as a creative-edit work, then opens it from "最近作品" and hands it
        // to "加签名".
        RecentWorks.add(activity, image("handed.jpg", 640, 480), "handed.jpg", "创意编辑")
        waitFor { shown("最近作品") }
        rule.onNodeWithText("最近作品").performClick()
        rule.onNodeWithText("handed.jpg").performClick()
        rule.onNodeWithText("加签名").performClick()
        waitFor { shown("640 × 480 · 拖动签名移动，双指缩放") && activity.photos.state.value.photo?.name == "handed.jpg" }
        // Consumed: coming back to the tool keeps the photo without importing it again.
        val photo = activity.photos.state.value.photo
        click("返回")
        openTool()
        // Compared with ===, so the same object remains and no second import replaced it.
        assertTrue(activity.photos.state.value.photo === photo)
    }

    @Test
    fun batchOfThreeIsSavedAndListed() {
        openTool("批量处理")
        click("选择照片")
        answer(image("b1.jpg", 300, 200), image("b2.jpg", 200, 300), image("b3.jpg", 320, 240))
        waitFor { activity.batch.state.value.photo?.width == 300 }
        click("开始处理")
        waitFor { activity.batch.state.value.done }
        val results = activity.batch.state.value.results
        assertEquals(listOf("b1.jpg", "b2.jpg", "b3.jpg"), results.map { it.name })
        // Results keep pick order and each one's full source size, portrait included.
        assertEquals(listOf(300 to 200, 200 to 300, 320 to 240), results.map { it.saved!!.width to it.saved.height })
        assertTrue(shown("b3.jpg · 已保存 320 × 240") && shown("完成 3 / 3 张"))
    }

    @Test
    fun batchRefusesMoreThanTwentyAndStopsBetweenPhotos() {
        openTool("批量处理")
        click("选择照片")
        // 21 Uris to files that do not exist: the count alone is refused, and no Uri is kept.
        answer(*Array(21) { Uri.fromFile(File(activity.cacheDir, "p$it.jpg")) })
        waitFor { shown("一次最多选择 20 张照片，请重新选择。") }
        assertTrue(activity.batch.state.value.uris.isEmpty())

        click("选择照片")
        answer(image("s1.jpg", 200, 150), image("s2.jpg", 200, 150), image("s3.jpg", 200, 150))
        waitFor { activity.batch.state.value.photo != null }
        // Stop is pressed while the first photo is still being written.
        val start = node("开始处理").performScrollTo().fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        rule.runOnUiThread { start(); activity.batch.stop() }
        waitFor { activity.batch.state.value.done }
        // Only the photo already started when stop was pressed is finished.
        assertEquals(listOf("s1.jpg"), activity.batch.state.value.results.map { it.name })
    }

    // On a 405 px wide canvas the smallest mark's width, divided back, lands just below 0.08.
    @Test
    @Config(qualifiers = "w445dp")
    fun presetIsSavedAppliedAndDeleted() {
        openTool("签名库")
        described("使用签名：Quillmark 演示 · 黑色").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shown("当前签名：Quillmark 演示 · 黑色") }
        val opacity = rule.onNodeWithContentDescription("不透明度")
        opacity.performSemanticsAction(SemanticsActions.SetProgress) { it(.5f) }
        // Pinched around the mark's default centre to the smallest mark.
        rule.onNodeWithTag("photoCanvas").performTouchInput {
            // The fingers start 40 px apart around 88%, 88% and close to 4 px apart, shrinking the
            // mark to its smallest width.
            val centre = Offset(width * .88f, height * .88f)
            pinch(centre - Offset(20f, 0f), centre - Offset(2f, 0f), centre + Offset(20f, 0f), centre + Offset(2f, 0f))
        }
        // The settings survive the activity's recreation.
        rule.activityRule.scenario.recreate()
        click("预设")
        node("预设名称").performTextReplacement("半透明黑")
        click("保存当前设置")
        waitFor { activity.batch.presets.value.any { it.name == "半透明黑" } }
        val preset = activity.batch.presets.value.single()
        assertEquals(.5f, preset.opacity, .001f)
        // 0.08 is the smallest mark width. The qualifier above makes the pinched width round to
        // exactly this.
        assertEquals(.08f, preset.pose.width)
        // A fresh BatchStudioViewModel loads the same preset list from storage.
        assertEquals(listOf(preset), BatchStudioViewModel(activity.application).presets.value)

        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        // Opacity is changed to 1 and the demo signature is picked again, so applying the preset
        // has to restore 50% and its signature.
        opacity.performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        rule.runOnUiThread { activity.signatures.useDemo() }
        click("预设")
        click("应用")
        waitFor { shown("50%") && activity.signatures.state.value.selected?.name == "Quillmark 演示 · 黑色" }
        click("预设")
        click("删除")
        // Deleting removes the preset from the stored list.
        waitFor { activity.batch.presets.value.none { it.name == "半透明黑" } }
    }
}
