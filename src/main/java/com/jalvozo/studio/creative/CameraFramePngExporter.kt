/*
 * Renders a photo with a card area below it into one PNG file, strip by strip, so the full frame
 * never has to exist as a single Bitmap. render lays out the frame from the photo size and ratio.
 * For each horizontal strip it draws the card, decodes only the part of the source image that the
 * strip shows, orients that part and draws it scaled on top. sourcePoint and orientedPoint convert
 * between oriented and raw decoder pixels to find that part, and any failure deletes the partial
 * file.
 */
package com.jalvozo.studio.creative

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import com.jalvozo.studio.watermark.photo.ImportedPhoto
import com.jalvozo.studio.watermark.photo.PhotoRepository
import com.jalvozo.studio.watermark.photo.StreamingPngWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.SyncFailedException
import kotlin.coroutines.coroutineContext
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive

internal object CameraFramePngExporter {
    /** 分块导出完整相框 PNG，同时把原图 Bitmap 的瞬时内存限制在一小块内。 */
    @Throws(FileNotFoundException::class, SyncFailedException::class)
    suspend fun render(
        photo: ImportedPhoto,
        preview: Bitmap,
        camera: Bitmap?,
        ratio: Float,
        crop: Boolean,
        blur: Float,
        info: String,
        offsetX: Float,
        offsetY: Float,
        file: File,
        onProgress: suspend (Float) -> Unit = {}
    ) {
        val width = photo.width
        // With ratio > 0 the frame height is width / ratio; otherwise a card of 0.64 × width is
        // added below the photo, e.g. a 4000×3000 photo gives 3000 + 2560 = 5560.
        val height = if (ratio > 0f) (width / ratio).roundToInt() else (photo.height + width * 0.64f).roundToInt()
        // The card is 0.64 × width when ratio is zero and half the frame height otherwise; with
        // ratio 0.8 and width 4000 the frame is 5000 high and the card 2500.
        val cardHeight = if (ratio == 0f) width * 0.64f else height * 0.5f
        // 照片占据相框顶部，其余高度留给卡片区域。
        val photoHeight = height - cardHeight
        // Crop takes the larger factor so the photo covers the whole photo area, fit takes the
        // smaller; for 4000×3000 into 4000×2500, crop gives 1.0 and fit about 0.833.
        val scale = if (crop) max(width / photo.width.toFloat(), photoHeight / photo.height)
        else min(width / photo.width.toFloat(), photoHeight / photo.height)
        val photoWidth = photo.width * scale
        val drawnPhotoHeight = photo.height * scale
        // When cropping, offsetX slides the photo across its overflow: 0 centres it, 1 puts its
        // left edge at x 0 and -1 puts its right edge at the frame's right edge.
        val photoLeft = (width - photoWidth) / 2f +
                if (!crop) 0f else (photoWidth - width).coerceAtLeast(0f) * offsetX / 2f
        // Same shift on the vertical axis; in the crop example above, the 500-pixel overflow gives
        // photoTop = -250 + 250 × offsetY.
        val photoTop = (photoHeight - drawnPhotoHeight) / 2f +
                if (!crop) 0f else (drawnPhotoHeight - photoHeight).coerceAtLeast(0f) * offsetY / 2f
        // The decoder works in the raw stored pixel grid, while the layout above uses the oriented
        // photo size.
        val regionDecoder = BitmapRegionDecoder.newInstance(photo.file.path, false)
            ?: error("此照片格式暂不支持分块导出，请选择 JPG、PNG 或 WebP 原图。")
        try {
            file.parentFile?.mkdirs()
            // 每块约 50 万像素（ARGB_8888 约 2 MB），以限制瞬时内存。
            val stripHeight = (500_000 / width).coerceIn(1, 128)
            file.outputStream().use { output ->
                StreamingPngWriter(output, width, height).use { writer ->
                    for (top in 0 until height step stripHeight) {
                        // This check runs before each strip; the cancellation exception reaches
                        // the outer catch, which deletes the unfinished file.
                        coroutineContext.ensureActive()
                        val bottom = min(height, top + stripHeight)
                        val strip = Bitmap.createBitmap(width, bottom - top, Bitmap.Config.ARGB_8888)
                        try {
                            // Translating by -top lets all drawing use whole-frame coordinates
                            // while only rows top until bottom land in the strip.
                            val canvas = Canvas(strip).apply { translate(0f, -top.toFloat()) }
                            // The card is drawn first, so the photo drawn afterwards covers it
                            // inside the clip.
                            drawCameraCard(
                                canvas, preview, width, height, ratio, crop, blur, camera, info, offsetX, offsetY
                            )
                            // These are the oriented photo columns visible across the full frame
                            // width, found by undoing photoLeft and scale and clamping to the
                            // photo.
                            val photoX0 = floor((0 - photoLeft) / scale)
                                .toInt().coerceIn(0, photo.width)
                            val photoX1 = ceil(((width - photoLeft) / scale))
                                .toInt().coerceIn(0, photo.width)
                            // These are the rows this strip needs, padded by one on each side; the
                            // lower edge uses photoHeight, so a strip reaching into the card stops
                            // at the photo area.
                            val photoY0 = (floor(((maxOf(top, 0) - photoTop) / scale)).toInt() - 1)
                                .coerceIn(0, photo.height)
                            val photoY1 = (ceil(((min(bottom.toFloat(), photoHeight) - photoTop) / scale)).toInt() + 1)
                                .coerceIn(0, photo.height)
                            // Strips that start below the photo area, or that see no photo pixels,
                            // skip decoding and hold only the card.
                            if (top < photoHeight && photoX1 > photoX0 && photoY1 > photoY0) {
                                // Mapping the oriented rectangle's four corners to raw pixels and
                                // taking their min and max gives the raw bounding box for every
                                // orientation. Here "and -2" clears the low bit: a left edge of 5
                                // becomes 4, and a maximum of 5 gives the exclusive end (5 + 2)
                                // and -2 = 6.
                                val sourcePoints = listOf(
                                    sourcePoint(photo, regionDecoder, photoX0, photoY0),
                                    sourcePoint(photo, regionDecoder, photoX1 - 1, photoY0),
                                    sourcePoint(photo, regionDecoder, photoX0, photoY1 - 1),
                                    sourcePoint(photo, regionDecoder, photoX1 - 1, photoY1 - 1),
                                )
                                // 区域边界对齐到偶数坐标。
                                val rect = Rect(
                                    sourcePoints.minOf { it.first } and -2,
                                    sourcePoints.minOf { it.second } and -2,
                                    min(regionDecoder.width, (sourcePoints.maxOf { it.first } + 2) and -2),
                                    min(regionDecoder.height, (sourcePoints.maxOf { it.second } + 2) and -2)
                                )
                                // Rounding enlarged the rectangle, so its corners are mapped back
                                // to learn which oriented pixels the decoded region really holds;
                                // the +1 below makes the ends exclusive.
                                val orientedPoints = listOf(
                                    orientedPoint(photo, regionDecoder, rect.left, rect.top),
                                    orientedPoint(photo, regionDecoder, rect.right - 1, rect.top),
                                    orientedPoint(photo, regionDecoder, rect.left, rect.bottom - 1),
                                    orientedPoint(photo, regionDecoder, rect.right - 1, rect.bottom - 1),
                                )
                                val orientedLeft = orientedPoints.minOf { it.first }
                                val orientedTop = orientedPoints.minOf { it.second }
                                val orientedRight = orientedPoints.maxOf { it.first } + 1
                                val orientedBottom = orientedPoints.maxOf { it.second } + 1
                                val region = regionDecoder.decodeRegion(
                                    rect, BitmapFactory.Options().apply {
                                        inScaled = false
                                        inPreferredConfig = Bitmap.Config.ARGB_8888
                                    }) ?: error("照片分块读取失败。")
                                // If orienting throws, the decoded region is recycled before the
                                // exception propagates, so it is not leaked.
                                val oriented = try {
                                    PhotoRepository.orient(region, photo.orientation)
                                } catch (t: Throwable) {
                                    region.recycle()
                                    throw t
                                }
                                try {
                                    // The oriented slice must match the bounds computed from the
                                    // corners, because the destination RectF below is built from
                                    // those bounds.
                                    check(
                                        oriented.width == orientedRight - orientedLeft &&
                                                oriented.height == orientedBottom - orientedTop
                                    ) {
                                        "照片方向校正失败：${oriented.width}×${oriented.height}，预期 ${orientedRight - orientedLeft}×${orientedBottom - orientedTop}，方向 ${photo.orientation}。"
                                    }
                                    val save = canvas.save()
                                    // Clipping to the photo area stops the padded or overflowing
                                    // photo edges from painting over the card.
                                    canvas.clipRect(0f, 0f, width.toFloat(), photoHeight)
                                    // The slice's oriented bounds go through the same scale and
                                    // offset as the whole photo, so adjacent slices meet
                                    // seamlessly.
                                    canvas.drawBitmap(
                                        oriented,
                                        null,
                                        RectF(
                                            photoLeft + orientedLeft * scale,
                                            photoTop + orientedTop * scale,
                                            photoLeft + orientedRight * scale,
                                            photoTop + orientedBottom * scale
                                        ),
                                        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                                    )
                                    canvas.restoreToCount(save)
                                } finally {
                                    oriented.recycle()
                                    // orient may return the bitmap it was given, and this identity
                                    // check stops that bitmap from being recycled twice.
                                    if (region !== oriented) region.recycle()
                                }
                            }
                            writer.writeBitmap(strip)
                        } finally {
                            strip.recycle()
                        }
                        // Progress is the fraction of rows written, e.g. 125 / 5000 = 0.025 after
                        // the first strip.
                        onProgress(bottom / height.toFloat())
                    }
                }
                // This runs after the writer's use block has closed it, forcing the written bytes
                // to storage before render returns.
                output.fd.sync()
            }
        } catch (t: Throwable) {
            // Any failure, including cancellation, removes the partial PNG before the exception is
            // rethrown.
            file.delete()
            throw t
        } finally {
            regionDecoder.recycle()
        }
    }

    /**
     * Maps an oriented pixel to the raw pixel stored in the file, using the decoder's raw width
     * and height. For ROTATE_90 with a raw 4000×3000 image, oriented (2999, 0) maps to raw (0, 0).
     */
    private fun sourcePoint(
        photo: ImportedPhoto,
        regionDecoder: BitmapRegionDecoder,
        orientedX: Int,
        orientedY: Int
    ): Pair<Int, Int> = when (photo.orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> regionDecoder.width - 1 - orientedX to orientedY
        ExifInterface.ORIENTATION_ROTATE_180 ->
            regionDecoder.width - 1 - orientedX to regionDecoder.height - 1 - orientedY
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> orientedX to regionDecoder.height - 1 - orientedY
        ExifInterface.ORIENTATION_TRANSPOSE -> orientedY to orientedX
        ExifInterface.ORIENTATION_ROTATE_90 -> orientedY to regionDecoder.height - 1 - orientedX
        ExifInterface.ORIENTATION_TRANSVERSE ->
            regionDecoder.width - 1 - orientedY to regionDecoder.height - 1 - orientedX
        ExifInterface.ORIENTATION_ROTATE_270 -> regionDecoder.width - 1 - orientedY to orientedX
        else -> orientedX to orientedY
    }

    /**
     * This is the inverse of sourcePoint. For ROTATE_90 with a raw 4000×3000 image, raw (0, 0)
     * goes to (2999, 0), the top-right of the 3000-wide oriented image. Orientation values that
     * are not listed leave coordinates unchanged in both mappings.
     */
    private fun orientedPoint(
        photo: ImportedPhoto,
        regionDecoder: BitmapRegionDecoder,
        sourceX: Int,
        sourceY: Int
    ): Pair<Int, Int> = when (photo.orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> regionDecoder.width - 1 - sourceX to sourceY
        ExifInterface.ORIENTATION_ROTATE_180 ->
            regionDecoder.width - 1 - sourceX to regionDecoder.height - 1 - sourceY
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> sourceX to regionDecoder.height - 1 - sourceY
        // Transpose only swaps the axes, so this branch matches the one in sourcePoint.
        ExifInterface.ORIENTATION_TRANSPOSE -> sourceY to sourceX
        ExifInterface.ORIENTATION_ROTATE_90 -> regionDecoder.height - 1 - sourceY to sourceX
        ExifInterface.ORIENTATION_TRANSVERSE ->
            regionDecoder.height - 1 - sourceY to regionDecoder.width - 1 - sourceX
        ExifInterface.ORIENTATION_ROTATE_270 -> sourceY to regionDecoder.width - 1 - sourceX
        else -> sourceX to sourceY
    }

}
