/*
 * Writes a photo with a path-based effect to a PNG file one horizontal stripe at a time, so the
 * full-size image is never held in memory at once. For each stripe of the upright image, render
 * maps the stripe's corners back to raw file coordinates with source, decodes that region, orients
 * it with PhotoRepository.orient, draws the effect and streams the rows to StreamingPngWriter. It
 * returns the summed decode, effect and encode times, and deletes the partial file on any failure.
 */
package com.jalvozo.studio.creative

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.media.ExifInterface
import android.os.SystemClock
import com.jalvozo.studio.watermark.photo.ImportedPhoto
import com.jalvozo.studio.watermark.photo.PhotoRepository
import com.jalvozo.studio.watermark.photo.StreamingPngWriter
import java.io.File
import java.io.FileOutputStream

object CreativePngExporter {
    suspend fun render(
        photo: ImportedPhoto,
        path: Path,
        file: File,
        onProgress: suspend (Float) -> Unit = {}
    ): CreativeExportTiming {
        val decoder = BitmapRegionDecoder.newInstance(photo.file.path, false)
            ?: error("此图片格式暂不支持分块导出，请使用原尺寸 JPG、PNG 或 WebP 图片。")
        try {
            val width = photo.width
            val sourceHeight = photo.height
            // Stripe height keeps each decoded region around half a million pixels.
            val stripe = (500_000 / width).coerceIn(1, 128)
            // One row buffer is reused for every row of every stripe.
            val rowPixels = IntArray(width)
            var decodeMs = 0L
            var effectMs = 0L
            var encodeMs = 0L
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { output ->
                StreamingPngWriter(output, width, sourceHeight).use { encoder ->
                    var top = 0
                    // Starting at -1 makes the first stripe always report progress.
                    var lastProgress = -1
                    while (top < sourceHeight) {
                        val bottom = (top + stripe).coerceAtMost(sourceHeight)
                        // The stripe's corners are in upright coordinates. Under a 90 or 270
                        // degree orientation, a horizontal stripe becomes a vertical band of the
                        // raw file.
                        val corners = listOf(
                            source(photo, decoder, 0, top),
                            source(photo, decoder, width - 1, top),
                            source(photo, decoder, 0, bottom - 1),
                            source(photo, decoder, width - 1, bottom - 1)
                        )
                        // The bounding box of the mapped corners covers the whole stripe. The +1
                        // is needed because Rect's right and bottom edges are exclusive.
                        val region = Rect(
                            corners.minOf { it.first },
                            corners.minOf { it.second },
                            corners.maxOf { it.first } + 1,
                            corners.maxOf { it.second } + 1
                        )
                        var decoded: Bitmap? = null
                        var oriented: Bitmap? = null
                        var stripeBitmap: Bitmap? = null
                        try {
                            val decodeStart = SystemClock.elapsedRealtime()
                            // Decoding at full resolution with no scaling keeps the bitmap the
                            // same size as the region, which the check below relies on.
                            decoded = decoder.decodeRegion(region, BitmapFactory.Options().apply {
                                inSampleSize = 1
                                inScaled = false
                                inPreferredConfig = Bitmap.Config.ARGB_8888
                            }) ?: error("原图分块读取失败")
                            oriented = PhotoRepository.orient(decoded, photo.orientation)
                            decodeMs += SystemClock.elapsedRealtime() - decodeStart
                            val effectStart = SystemClock.elapsedRealtime()
                            // A mismatch here means the region mapping and the orientation
                            // disagree. The stripe would then be written with the wrong row count
                            // or width.
                            check(oriented.width == width && oriented.height == bottom - top) { "照片方向校正失败" }
                            stripeBitmap = Bitmap.createBitmap(width, bottom - top, Bitmap.Config.ARGB_8888)
                            // The path is in whole-image coordinates. A copy shifted up by top
                            // lines it up with this stripe: with top 256, a point at y 300 lands
                            // on row 44.
                            val shifted = Path(path).apply { offset(0f, -top.toFloat()) }
                            drawEffect(Canvas(stripeBitmap), oriented, shifted)
                            effectMs += SystemClock.elapsedRealtime() - effectStart
                            val encodeStart = SystemClock.elapsedRealtime()
                            repeat(stripeBitmap.height) { row ->
                                stripeBitmap.getPixels(rowPixels, 0, width, 0, row, width, 1)
                                encoder.writeRow(rowPixels)
                            }
                            encodeMs += SystemClock.elapsedRealtime() - encodeStart
                        } finally {
                            stripeBitmap?.recycle()
                            oriented?.recycle()
                            // orient can return its input bitmap, so decoded is recycled only when
                            // it is a separate object.
                            if (decoded !== oriented) decoded?.recycle()
                        }
                        top = bottom
                        // Integer percent limits callbacks to one per whole-percent change, while
                        // the callback receives the exact fraction.
                        val percent = top * 100 / sourceHeight
                        if (percent != lastProgress) {
                            lastProgress = percent
                            onProgress(top.toFloat() / sourceHeight)
                        }
                    }
                }
                // This runs after the writer's use block has closed it, so all written data is
                // forced to disk before returning.
                output.fd.sync()
            }
            return CreativeExportTiming(decodeMs, effectMs, encodeMs)
        } catch (error: Throwable) {
            file.delete()
            throw error
        }
        finally {
            // The decoder is released on success and on failure alike.
            decoder.recycle()
        }
    }

    // Maps a pixel of the oriented image back to the raw decoder coordinates for the EXIF orientation.
    private fun source(
        photo: ImportedPhoto,
        decoder: BitmapRegionDecoder,
        x: Int,
        y: Int
    ): Pair<Int, Int> = when (photo.orientation) {
        // A mirrored x runs from the right edge, so x 0 maps to decoder.width - 1.
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> decoder.width - 1 - x to y
        ExifInterface.ORIENTATION_ROTATE_180 -> decoder.width - 1 - x to decoder.height - 1 - y
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> x to decoder.height - 1 - y
        // The transposing cases swap axes, so the upright width is the raw height.
        ExifInterface.ORIENTATION_TRANSPOSE -> y to x
        // For ROTATE_90, the upright top-left (0, 0) is read from the raw bottom-left (0,
        // decoder.height - 1).
        ExifInterface.ORIENTATION_ROTATE_90 -> y to decoder.height - 1 - x
        ExifInterface.ORIENTATION_TRANSVERSE -> decoder.width - 1 - y to decoder.height - 1 - x
        ExifInterface.ORIENTATION_ROTATE_270 -> decoder.width - 1 - y to x
        else -> x to y
    }
}
