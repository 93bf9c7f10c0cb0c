/*
 * Writes a watermarked, orientation-corrected copy of an imported photo into a PNG file one
 * horizontal stripe at a time, so the whole image is never decoded at once. For each stripe, its
 * output corners are mapped back through sourcePoint to a raw source rectangle. That rectangle is
 * decoded and then rotated by PhotoRepository.orient. The watermark is drawn in whole-image
 * coordinates, and the rows go to StreamingPngWriter strictly top to bottom. The decoder, and a
 * demo signature if one is created here, are released when render ends.
 */
package com.jalvozo.studio.watermark.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Rect
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException

object TiledPngExporter {
    fun render(photo: ImportedPhoto, request: PhotoExportRequest, temporary: File) {
        val source = BitmapRegionDecoder.newInstance(photo.file.path, false)
            ?: error("这张照片不支持分块读取，请重新选择。")
        // The demo fallback belongs to this call and is recycled in the outer finally; a
        // caller-supplied signature is left alone.
        val signature = request.signature ?: createDemoSignatureBitmap()
        try {
            val outputWidth = photo.width
            val outputHeight = photo.height
            val runtime = Runtime.getRuntime()
            // Estimate of usable heap: room the heap may still grow plus free space inside it.
            val availableBytes = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()
            // Pixel budget per stripe, at least one full row
            val pixelBudget = (availableBytes / 32).coerceIn(outputWidth.toLong(), maxOf(outputWidth.toLong(), 2_000_000L))
            // Example: a budget of 2,000,000 at width 4000 gives 500 rows, while width 1000 gives
            // 2000, capped to 512.
            val tileHeight = (pixelBudget / outputWidth).toInt().coerceIn(1, 512)

            FileOutputStream(temporary).use { file ->
                StreamingPngWriter(file, outputWidth, outputHeight).use { writer ->
                    var outputTop = 0
                    while (outputTop < outputHeight) {
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("导出已中断。")
                        val outputBottom = minOf(outputHeight, outputTop + tileHeight)
                        // Every orientation is a flip, rotation or transpose, so the source region
                        // is the bounding box of the stripe's four mapped corners.
                        val corners = listOf(
                            sourcePoint(photo, source, 0, outputTop),
                            sourcePoint(photo, source, outputWidth - 1, outputTop),
                            sourcePoint(photo, source, 0, outputBottom - 1),
                            sourcePoint(photo, source, outputWidth - 1, outputBottom - 1)
                        )
                        val left = corners.minOf { it.first }
                        val top = corners.minOf { it.second }
                        // Rect right and bottom are exclusive, hence the +1.
                        val right = corners.maxOf { it.first } + 1
                        val bottom = corners.maxOf { it.second } + 1
                        val tileRect = Rect(left, top, right, bottom)
                        // These are tracked separately because orient and copy may return either
                        // the same bitmap or a new one.
                        var oriented: Bitmap? = null
                        var mutable: Bitmap? = null
                        var decoded: Bitmap? = null
                        try {
                            // No sampling or density scaling, so the decoded size matches tileRect
                            // exactly.
                            val options = BitmapFactory.Options().apply {
                                inSampleSize = 1
                                inPreferredConfig = Bitmap.Config.ARGB_8888
                                inMutable = true
                                inScaled = false
                            }
                            decoded = source.decodeRegion(tileRect, options)
                                ?: error("照片分块解码失败。")
                            oriented = PhotoRepository.orient(decoded, photo.orientation)
                            mutable = if (oriented.isMutable) oriented
                            else oriented.copy(Bitmap.Config.ARGB_8888, true)
                            // A stripe of any other size would misalign rows in the PNG, so the
                            // export stops instead.
                            if (mutable.width != outputWidth || mutable.height != outputBottom - outputTop) {
                                error("照片方向校正失败。")
                            }
                            Canvas(mutable).apply {
                                // The renderer sees full-image coordinates; with outputTop 512, a
                                // point at y 600 lands on stripe row 88.
                                translate(0f, -outputTop.toFloat())
                                WatermarkRenderer.draw(
                                    this,
                                    outputWidth.toFloat(),
                                    outputHeight.toFloat(),
                                    signature,
                                    request.pose,
                                    request.opacity,
                                    request.ink
                                )
                            }
                            writer.writeBitmap(mutable)
                        } finally {
                            // Identity checks recycle each distinct bitmap exactly once.
                            mutable?.recycle()
                            if (oriented !== mutable) oriented?.recycle()
                            if (decoded !== oriented && decoded !== mutable) decoded?.recycle()
                        }
                        outputTop = outputBottom
                    }
                }
                // Forces the written bytes to storage before the stream closes.
                file.fd.sync()
            }
        } finally {
            source.recycle()
            if (request.signature == null) signature.recycle()
        }
    }

    // Maps an output (oriented) pixel back to the decoder's raw coordinates
    private fun sourcePoint(
        photo: ImportedPhoto,
        source: BitmapRegionDecoder,
        outputX: Int,
        outputY: Int
    ): Pair<Int, Int> =
        when (photo.orientation) {
            // Each branch inverts its orientation. The transposing and quarter-turn cases swap
            // axes, so output width corresponds to source height.
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> source.width - 1 - outputX to outputY
            ExifInterface.ORIENTATION_ROTATE_180 -> source.width - 1 - outputX to source.height - 1 - outputY
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> outputX to source.height - 1 - outputY
            ExifInterface.ORIENTATION_TRANSPOSE -> outputY to outputX
            // Example: for a 4000×3000 source, output (0,0) maps to source (0,2999).
            ExifInterface.ORIENTATION_ROTATE_90 -> outputY to source.height - 1 - outputX
            ExifInterface.ORIENTATION_TRANSVERSE -> source.width - 1 - outputY to source.height - 1 - outputX
            ExifInterface.ORIENTATION_ROTATE_270 -> source.width - 1 - outputY to outputX
            else -> outputX to outputY
        }
}
