/*
 * Turns a cropped region of a bitmap into an ARGB image in which only ink stays visible.
 * detectBackground estimates the paper color from opaque pixels in bands along the whole source's
 * edges. When color keying is on, extract calls it and sets each pixel's alpha from its color
 * distance to that key; otherwise alpha comes from luminance against a cutoff. An optional flood
 * fill then erases tiny visible groups, and the result is trimmed by InkRenderer.cropTransparent.
 * Long loops call ensureActive so that cancelling the calling coroutine stops the work.
 */
package com.jalvozo.studio.watermark.signature

import android.graphics.Bitmap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Extracts an ink signature from a bitmap into a transparent bitmap. */
object SignatureExtractor {

    suspend fun detectBackground(source: Bitmap): BackgroundKey {
        val reds = mutableListOf<Int>()
        val greens = mutableListOf<Int>()
        val blues = mutableListOf<Int>()
        // Sampling step grows with image size, e.g. 2000x1000 gives (3000)/1024 = 2, so every
        // second pixel is read.
        val stride = maxOf(1, (source.width + source.height) / 1024)
        // Band depth is one percent of the shorter side, clamped to 1..8, e.g. 500 px gives 5
        // bands.
        val border = minOf(source.width, source.height).div(100).coerceAtLeast(1).coerceAtMost(8)

        fun sample(x: Int, y: Int) {
            val pixel = source.getPixel(x, y)
            // Only pixels with alpha of at least 200 count, so transparent margins don't pull the
            // key.
            if (pixel ushr 24 >= 200) {
                reds += (pixel shr 16) and 0xFF
                greens += (pixel shr 8) and 0xFF
                blues += pixel and 0xFF
            }
        }

        for (band in 0 until border) {
            currentCoroutineContext().ensureActive()
            for (x in 0 until source.width step stride) {
                sample(x, band)
                sample(x, source.height - 1 - band)
            }
            for (y in 0 until source.height step stride) {
                sample(band, y)
                sample(source.width - 1 - band, y)
            }
        }
        // With no opaque samples the key is white with zero samples, which extract treats as "keep
        // original colors".
        if (reds.isEmpty()) return BackgroundKey(255, 255, 255, 0)
        // Each channel's median is taken separately, so the key need not match any real pixel; an
        // even count picks the upper middle.
        reds.sort(); greens.sort(); blues.sort(); val mid = reds.size / 2
        return BackgroundKey(reds[mid], greens[mid], blues[mid], reds.size)
    }

    /**
     * Root-mean-square channel difference, from 0 to 255; black against white gives sqrt(3*255²/3)
     * = 255.
     */
    private fun distance(red: Int, green: Int, blue: Int, key: BackgroundKey): Float {
        val dr = (red - key.red).toFloat()
        val dg = (green - key.green).toFloat()
        val db = (blue - key.blue).toFloat()
        return sqrt((dr * dr + dg * dg + db * db) / 3f)
    }

    suspend fun extract(source: Bitmap, settings: ExtractionSettings): Bitmap? {
        val crop = settings.crop
        // An inverted, empty or out-of-range crop throws IllegalArgumentException.
        require(crop.left >= 0f && crop.top >= 0f && crop.right <= 1f && crop.bottom <= 1f &&
            crop.right > crop.left && crop.bottom > crop.top)
        val x0 = (crop.left * source.width).toInt().coerceIn(0, source.width - 1)
        val y0 = (crop.top * source.height).toInt().coerceIn(0, source.height - 1)
        // Coercing to at least x0 + 1 keeps the region one pixel wide even for a tiny crop.
        val x1 = (crop.right * source.width).toInt().coerceIn(x0 + 1, source.width)
        val y1 = (crop.bottom * source.height).toInt().coerceIn(y0 + 1, source.height)
        val width = x1 - x0
        val height = y1 - y0

        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, x0, y0, width, height)
        val cutoff = settings.cutoff.coerceIn(60f, 250f)
        var background = if (settings.colorKey) detectBackground(source) else null
        // In automatic keying, light ink is chosen when the detected background is dark.
        val targetLightInk = if (settings.colorKey && settings.automatic) {
            background != null && !background.light
        } else settings.lightInk
        // In manual mode, a background as light or dark as the ink is swapped for the opposite
        // extreme so ink still contrasts.
        if (background != null && !settings.automatic && background.light == targetLightInk) {
            background = if (targetLightInk) BackgroundKey(0, 0, 0, background.samples)
            else BackgroundKey(255, 255, 255, background.samples)
        }

        val ink = if (targetLightInk) 255 else 0
        val maxDistance = background?.let { distance(ink, ink, ink, it).coerceAtLeast(1f) } ?: 255f
        // With cutoff 200 and a white key for black ink, softEnd is 50 and alpha ramps from 0 at
        // distance 50 to full at 255.
        val softEnd = (250f - cutoff).coerceAtMost(maxDistance * 0.9f)
        for (index in pixels.indices) {
            // Checks for cancellation once every 32 rows.
            if (index % ((width.coerceAtLeast(1) * 32).coerceAtLeast(1)) == 0) currentCoroutineContext().ensureActive()
            val pixel = pixels[index]
            val red = (pixel shr 16) and 0xFF
            val green = (pixel shr 8) and 0xFF
            val blue = pixel and 0xFF
            val coverage = if (settings.colorKey && background != null) {
                if (background.samples == 0) pixel ushr 24
                else
                    (((distance(red, green, blue, background) - softEnd) / (maxDistance - softEnd))
                        .coerceIn(0f, 1f) * (pixel ushr 24)).roundToInt()
            } else {
                // Luma weights; alpha ramps across 24 levels below the cutoff, e.g. cutoff 200 and
                // luminance 188 give half alpha.
                var luminance = red * 0.2126f + green * 0.7152f + blue * 0.0722f
                if (targetLightInk) luminance = 255f - luminance
                (((cutoff - luminance) / 24f).coerceIn(0f, 1f) * (pixel ushr 24)).toInt()
            }
            val alpha = coverage shl 24
            val rgb = when {
                settings.colorKey && background != null && background.samples == 0 -> pixel and 0x00FFFFFF
                else -> if (targetLightInk) 0xFFFFFF else 0
            }
            pixels[index] = alpha or rgb
        }

        // Clears 8-connected groups of four or fewer visible pixels.
        if (settings.removeSpecks) {
            val visited = BooleanArray(pixels.size)
            // Each pixel is queued at most once because it is marked visited when queued, so
            // pixels.size slots suffice.
            val queue = IntArray(pixels.size)
            for (start in pixels.indices) {
                if (start % 4096 == 0) currentCoroutineContext().ensureActive()
                if (visited[start] || pixels[start] ushr 24 == 0) continue
                var count = 1
                var head = 0
                queue[0] = start
                visited[start] = true
                while (head < count) {
                    if (head % 4096 == 0) currentCoroutineContext().ensureActive()
                    val current = queue[head++]
                    val x = current % width
                    val y = current / width
                    for (dy in -1..1) for (dx in -1..1) {
                        val nx = x + dx
                        val ny = y + dy
                        if (nx !in 0 until width || ny !in 0 until height) continue
                        val next = ny * width + nx
                        if (!visited[next] && pixels[next] ushr 24 != 0) {
                            visited[next] = true
                            queue[count++] = next
                        }
                    }
                }
                // count is the size of the whole group, so only groups of up to four pixels are
                // cleared.
                if (count <= 4) for (index in 0 until count) pixels[queue[index]] = 0
            }
        }

        currentCoroutineContext().ensureActive()
        // Returns null when nothing visible remains.
        if (pixels.all { it ushr 24 == 0 }) return null
        val result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        // The uncropped bitmap is recycled even if cropping throws.
        return try {
            InkRenderer.cropTransparent(result)
        } finally {
            result.recycle()
        }
    }
}
