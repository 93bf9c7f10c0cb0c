package com.jalvozo.studio.watermark.signature

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.jalvozo.studio.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignatureFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun write(name: String, bitmap: Bitmap, format: Bitmap.CompressFormat): Uri =
        Uri.fromFile(File(app.cacheDir, name).also { file -> file.outputStream().use { bitmap.compress(format, 95, it) } })

    private fun loaded() = SignatureViewModel(app).also { model -> waitFor { model.state.value.loaded && !model.state.value.busy } }

    private fun SignatureViewModel.settled(): SignatureState {
        waitFor { !state.value.busy }
        return state.value.also { consumeMessage() }
    }

    @Test
    fun bundledSignaturesAreAddedOnceAndTheLibraryRenamesAndDeletes() {
        val model = loaded()
        val bundled = BundledSignatures.entries.map { it.id }
        assertEquals(bundled.toSet(), model.state.value.assets.map { it.id }.toSet())
        assertEquals(2, loaded().state.value.assets.size)

        val first = model.state.value.assets.first()
        for ((name, message) in listOf(" " to "请输入签名名称。", "签".repeat(41) to "名称最多 40 个字符。")) {
            model.rename(first, name) {}
            assertEquals(message, model.settled().message)
        }
        model.rename(first, " 我的签名 ") {}
        assertTrue(model.settled().assets.any { it.id == first.id && it.name == "我的签名" })
        model.delete(first) {}
        assertEquals(bundled - first.id, model.settled().assets.map { it.id })
        // A later start lists what is left and adds nothing back.
        assertEquals(model.state.value.assets, loaded().state.value.assets)
    }

    @Test
    fun handwrittenStrokesUndoRedoAndSaveAsCroppedTransparentPng() {
        val model = loaded()
        model.beginStroke(InkPoint(100f, 100f))
        (1..40).forEach { model.appendPoint(InkPoint(100f + it * 10, 100f + it * 5)) }
        model.finishStroke()
        model.beginStroke(InkPoint(700f, 900f))
        model.appendPoint(InkPoint(900f, 1000f))
        model.finishStroke()
        model.undo()
        assertEquals(listOf(1, 1), model.state.value.let { listOf(it.strokes.size, it.redo.size) })
        model.redo()
        assertEquals(listOf(2, 0), model.state.value.let { listOf(it.strokes.size, it.redo.size) })
        model.undo()

        model.prepareHandwritten()
        assertTrue(model.settled().pending!!.hasTransparency)
        model.savePending("手写签名") {}
        val saved = model.settled()
        val asset = saved.selected!!
        assertEquals(listOf("手写签名", 0, 0), listOf(asset.name, saved.strokes.size, saved.redo.size))
        val file = File(app.filesDir, "signatures/${asset.id}.png")
        assertEquals("image/png", BitmapFactory.Options().also { it.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.path, it) }.outMimeType)
        // The 400 × 200 line with a 9-wide pen, cropped to its ink.
        val bitmap = SignatureRepository(File(app.filesDir, "signatures")).bitmap(asset.id)
        assertTrue("${bitmap.width} × ${bitmap.height}", bitmap.width in 405..412 && bitmap.height in 205..212)
        assertEquals(0, bitmap.getPixel(bitmap.width - 1, 0) ushr 24)
        assertEquals(255, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2) ushr 24)
    }

    @Test
    fun importPngKeepsTransparencyAndRefusesJpegAndOversizeFiles() {
        val model = loaded()
        val mark = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).drawRect(50f, 40f, 250f, 160f, Paint().apply { color = Color.BLACK })
        }
        model.importPng(write("mark.png", mark, Bitmap.CompressFormat.PNG))
        val pending = model.settled().pending!!
        assertEquals(listOf(200, 120, true, false), listOf(pending.bitmap.width, pending.bitmap.height, pending.hasTransparency, pending.wasResized))

        model.importPng(write("mark.jpg", mark, Bitmap.CompressFormat.JPEG))
        assertEquals("请选择 PNG 格式图片。", model.settled().message)
        val huge = File(app.cacheDir, "huge.png").apply { writeBytes(ByteArray(24 * 1024 * 1024 + 1)) }
        model.importPng(Uri.fromFile(huge))
        assertEquals("PNG 文件过大，请选择 24 MB 以内的签名图片。", model.settled().message)
    }

    private fun signedPhoto(name: String, background: Int, ink: Int, speck: Boolean = false): Uri {
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(background) }
        val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; strokeWidth = 12f; strokeCap = Paint.Cap.ROUND }
        Canvas(photo).apply {
            drawLines(floatArrayOf(100f, 100f, 200f, 250f, 200f, 250f, 300f, 100f), pen)
            if (speck) drawRect(20f, 20f, 22f, 22f, Paint().apply { color = ink })
        }
        return write(name, photo, Bitmap.CompressFormat.PNG)
    }

    private fun ExtractionViewModel.extracted(): Bitmap {
        waitFor { state.value.run { !loading && !processing && result != null } }
        return state.value.result!!
    }

    /** Opaque ink, clear background (between the arms of the V), few partial pixels at the edges. */
    private fun assertKeyedOut(result: Bitmap, ink: Int) {
        val pixels = IntArray(result.width * result.height).also { result.getPixels(it, 0, result.width, 0, 0, result.width, result.height) }
        val opaque = pixels.count { it == ink }
        val clear = pixels.count { it ushr 24 == 0 }
        assertTrue("$opaque opaque, $clear clear of ${pixels.size}", opaque > 2000 && clear > 10000 && opaque + clear > pixels.size * 0.9)
        assertEquals(0, result.getPixel(result.width / 2, 2) ushr 24)
    }

    @Test
    fun extractionKeysOutBackgroundsForDarkLightAndColourKeyedInkAndRemovesSpecks() {
        val model = ExtractionViewModel(app)
        model.importPhoto(signedPhoto("white.png", Color.WHITE, Color.BLACK, speck = true)) {}
        val withSpeck = model.extracted()
        assertKeyedOut(withSpeck, Color.BLACK)
        assertTrue(withSpeck.width > 280)
        model.update(model.state.value.settings.copy(removeSpecks = true))
        assertTrue(model.extracted().width < 216)

        model.importPhoto(signedPhoto("dark.png", Color.BLACK, Color.WHITE)) {}
        model.extracted()
        model.update(model.state.value.settings.copy(lightInk = true, automatic = false))
        assertKeyedOut(model.extracted(), Color.WHITE)

        // On green, brightness alone would keep the background; the colour key removes it.
        model.importPhoto(signedPhoto("green.png", Color.rgb(60, 200, 60), Color.BLACK), smart = true) {}
        assertKeyedOut(model.extracted(), Color.BLACK)
    }
}
