/*
 * Checks ExtractionViewModel on three scanned signatures. Each is a V drawn on a flat background:
 * black on white with a speck, white on black, and black on green. The extracted helper waits
 * through loading and processing before returning the result. assertKeyedOut then counts exact-ink
 * and fully clear pixels. The test follows how the cropped width changes when speck removal is
 * turned on, and applies the light-ink setting and the smart import for the coloured background.
 */
package com.jalvozo.studio.watermark.signature

import android.app.Application
import android.graphics.Bitmap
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

    /**
     * The V runs (100,100) → (200,250) → (300,100) with a 12 px round-capped pen. The optional 2 ×
     * 2 speck sits at (20, 20), far left of the V.
     */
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
        // waitFor pumps the main looper, because the view model posts results there while its work
        // runs on IO threads.
        waitFor { state.value.run { !loading && !processing && result != null } }
        return state.value.result!!
    }

    /** Opaque ink, clear background (between the arms of the V), few partial pixels at the edges. */
    private fun assertKeyedOut(result: Bitmap, ink: Int) {
        val pixels = IntArray(result.width * result.height).also { result.getPixels(it, 0, result.width, 0, 0, result.width, result.height) }
        // Opaque counts only pixels exactly equal to the ink, so antialiased edge pixels count
        // neither as opaque nor as clear.
        val opaque = pixels.count { it == ink }
        val clear = pixels.count { it ushr 24 == 0 }
        assertTrue("$opaque opaque, $clear clear of ${pixels.size}", opaque > 2000 && clear > 10000 && opaque + clear > pixels.size * 0.9)
        // The top middle of the result lies between the V's arms, so it must be fully clear.
        assertEquals(0, result.getPixel(result.width / 2, 2) ushr 24)
    }

    @Test
    fun extractionKeysOutBackgroundsForDarkLightAndColourKeyedInkAndRemovesSpecks() {
        val model = ExtractionViewModel(app)
        model.importPhoto(signedPhoto("white.png", Color.WHITE, Color.BLACK, speck = true)) {}
        val withSpeck = model.extracted()
        assertKeyedOut(withSpeck, Color.BLACK)
        // With the speck kept, the crop reaches from x ≈ 20 to past 300, which makes it wider than
        // 280.
        assertTrue(withSpeck.width > 280)
        model.update(model.state.value.settings.copy(removeSpecks = true))
        // Without the speck the crop holds only the V, 200 px plus its stroke, so it drops below
        // 216.
        assertTrue(model.extracted().width < 216)

        model.importPhoto(signedPhoto("dark.png", Color.BLACK, Color.WHITE)) {}
        model.extracted()
        // White ink on black needs lightInk, and automatic is switched off so the setting is used
        // as given.
        model.update(model.state.value.settings.copy(lightInk = true, automatic = false))
        assertKeyedOut(model.extracted(), Color.WHITE)

        // On green, brightness alone would keep the background; the colour key removes it.
        model.importPhoto(signedPhoto("green.png", Color.rgb(60, 200, 60), Color.BLACK), smart = true) {}
        assertKeyedOut(model.extracted(), Color.BLACK)
    }
}
