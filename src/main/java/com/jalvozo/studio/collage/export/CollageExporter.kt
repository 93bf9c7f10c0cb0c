/*
 * Renders several photos into one collage PNG and writes it to a stream or a content Uri. export
 * checks the request, then outputLongestSide picks the canvas size from the photos' bounds, zoom
 * and free heap. For each template cell, export computes a rectangle inset by the gap,
 * decodeSampled loads that photo downsampled and turned upright from EXIF, and drawPhoto draws it
 * crop-filled, offset and rotated. Each decoded photo is recycled before the next one is loaded.
 * Progress is reported as fractions from 0.08 to 0.96, each with a status text.
 */
package com.jalvozo.studio.collage.export

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import com.jalvozo.studio.collage.model.CollageRatio
import com.jalvozo.studio.collage.model.CollageStyle
import com.jalvozo.studio.collage.model.CollageTemplate
import com.jalvozo.studio.collage.model.PhotoTransform
import java.io.OutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

object CollageExporter {
    /**
     * photoUris, transforms and template cells are matched by index; maxLongSide, when set, lowers
     * the upper bound for the output's longer edge.
     */
    data class Request(
        val photoUris: List<Uri>,
        val ratio: CollageRatio,
        val template: CollageTemplate,
        val transforms: List<PhotoTransform>,
        val style: CollageStyle = CollageStyle(),
        val maxLongSide: Int? = null
    )

    /**
     * Opens the destination for writing and delegates to the stream overload; use closes the
     * stream even if rendering throws, and a null stream from the resolver becomes an
     * IllegalStateException.
     */
    fun export(
        resolver: ContentResolver,
        destination: Uri,
        request: Request,
        onProgress: (Float, String) -> Unit = { _, _ -> }
    ) {
        resolver.openOutputStream(destination, "w")?.use { output ->
            export(resolver, output, request, onProgress)
        } ?: error("无法打开保存位置")
    }

    /**
     * Leaves the stream open; throws IllegalArgumentException when the photo, transform and
     * template counts disagree.
     */
    fun export(
        resolver: ContentResolver,
        stream: OutputStream,
        request: Request,
        onProgress: (Float, String) -> Unit = { _, _ -> }
    ) {
        require(request.photoUris.size == request.template.photoCount)
        require(request.transforms.size == request.photoUris.size)
        onProgress(0.08f, "正在分析照片")
        val longSide = outputLongestSide(resolver, request)
        // ratio.value is width over height: a long side of 3000 gives 3000x2000 at ratio 1.5 and
        // 2250x3000 at ratio 0.75.
        val outputWidth = if (request.ratio.value >= 1f) {
            longSide
        } else {
            (longSide * request.ratio.value).roundToInt()
        }
        val outputHeight = if (request.ratio.value >= 1f) {
            (longSide / request.ratio.value).roundToInt()
        } else {
            longSide
        }
        val output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(output)
            canvas.drawColor(if (request.style.blackSpacing) Color.BLACK else Color.WHITE)
            // The gap is a percentage, clamped to 0..8, of the shorter side: with a 2000 px short
            // side at 3 it is 60 px, so each inner edge is inset by 30.
            val spacing = min(outputWidth, outputHeight) * request.style.spacingPercent.coerceIn(0, 8) / 100f
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // Per-photo progress spans 0.12 to 0.80, split evenly by photo count.
            request.template.cells.forEachIndexed { index, normalized ->
                onProgress(0.12f + index * 0.68f / request.photoUris.size, "正在拼接第 ${index + 1} 张照片")
                // Inner edges get half the gap; edges touching the canvas border get none.
                val left = normalized.left * outputWidth + if (normalized.left > 0.0001f) spacing / 2f else 0f
                val top = normalized.top * outputHeight + if (normalized.top > 0.0001f) spacing / 2f else 0f
                // The 0.0001 and 0.9999 tolerances absorb float error, so a cell whose edges sum
                // to about 1 still counts as touching the border.
                val right = (normalized.left + normalized.width) * outputWidth -
                    if (normalized.left + normalized.width < 0.9999f) spacing / 2f else 0f
                val bottom = (normalized.top + normalized.height) * outputHeight -
                    if (normalized.top + normalized.height < 0.9999f) spacing / 2f else 0f
                val cell = RectF(left, top, right, bottom)
                // The photo is drawn enlarged by its zoom, so it is decoded at that size too.
                val zoom = request.transforms[index].zoom.coerceIn(1f, 5f)
                // The same 1..5 zoom clamp is used in outputLongestSide and drawPhoto, so the
                // decode size matches the size the photo is drawn at.
                val bitmap = decodeSampled(
                    resolver = resolver,
                    uri = request.photoUris[index],
                    targetWidth = (cell.width() * zoom).roundToInt(),
                    targetHeight = (cell.height() * zoom).roundToInt()
                )
                // Recycling in finally frees each source bitmap even when drawing throws.
                try {
                    drawPhoto(canvas, bitmap, cell, request.transforms[index], paint)
                } finally {
                    bitmap.recycle()
                }
                onProgress(
                    0.12f + (index + 1) * 0.68f / request.photoUris.size,
                    "已拼接 ${index + 1}/${request.photoUris.size} 张照片"
                )
            }
            onProgress(0.88f, "正在编码 PNG 图片")
            // PNG ignores the quality argument; check turns a false result from compress into an
            // IllegalStateException.
            check(output.compress(Bitmap.CompressFormat.PNG, 100, stream))
            onProgress(0.96f, "正在写入相册")
        } finally {
            output.recycle()
        }
    }

    /**
     * For each photo, only the bounds are read, to find the canvas edge at which it would appear
     * at native resolution: the source size divided by the cell fraction and the zoom. A 4000x3000
     * photo in a cell of width 0.5 and height 1 at zoom 1 asks for max(8000, 3000) = 8000.
     */
    private fun outputLongestSide(resolver: ContentResolver, request: Request): Int {
        val sourceLongSides = request.photoUris.mapIndexed { index, uri ->
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val input = resolver.openInputStream(uri) ?: error("无法读取照片：$uri")
            input.use { BitmapFactory.decodeStream(it, null, bounds) }
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "照片格式不受支持" }
            val cell = request.template.cells[index]
            val zoom = request.transforms[index].zoom.coerceIn(1f, 5f)
            // Odd quarter turns swap width and height; a negative odd count gives -1 here, which
            // still counts as rotated.
            val rotated = request.transforms[index].clockwiseQuarterTurns % 2 != 0
            val sourceWidth = if (rotated) bounds.outHeight else bounds.outWidth
            val sourceHeight = if (rotated) bounds.outWidth else bounds.outHeight
            val requiredWidth = sourceWidth / cell.width / zoom
            val requiredHeight = sourceHeight / cell.height / zoom
            max(requiredWidth, requiredHeight)
        }
        // The list is empty only when there are no photos, in which case 2048 is used.
        val sourceDemand = sourceLongSides.maxOrNull() ?: 2048f
        // Limit the canvas (4 bytes per pixel) to a share of the heap that is still free.
        val runtime = Runtime.getRuntime()
        val heapLimit = runtime.maxMemory()
        // Used heap is total minus free; the remaining headroom is floored at 16 MiB.
        val availableHeap = (heapLimit - (runtime.totalMemory() - runtime.freeMemory()))
            .coerceAtLeast(16L * 1024 * 1024)
        // With a 512 MiB heap limit and 100 MiB used, 55% of 412 MiB is about 227 MiB, so the 30%
        // share of 153.6 MiB wins.
        val targetCanvasBytes = min((heapLimit * 0.30).toLong(), (availableHeap * 0.55).toLong())
        val aspectFactor = if (request.ratio.value >= 1f) {
            1f / request.ratio.value
        } else {
            request.ratio.value
        }
        // Canvas bytes are 4 times the long side squared times the short-to-long ratio; at ratio
        // 0.75, 153.6 MiB gives about 7327, which the 6144 cap then lowers.
        val memoryBoundedSide = sqrt(targetCanvasBytes / (4.0 * aspectFactor)).toInt()
        val safeUpperBound = min(6144, memoryBoundedSide).coerceAtLeast(2048)
        // The source demand is clamped between 2048 and the memory bound, lowered further by
        // maxLongSide.
        return sourceDemand.roundToInt().coerceIn(2048, min(safeUpperBound, request.maxLongSide ?: safeUpperBound))
    }

    /**
     * The Uri is opened three times, for bounds, pixels and EXIF, so it must be readable more than
     * once.
     */
    internal fun decodeSampled(
        resolver: ContentResolver,
        uri: Uri,
        targetWidth: Int,
        targetHeight: Int
    ): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val input = resolver.openInputStream(uri) ?: error("无法打开照片：$uri")
        input.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "照片格式不受支持" }
        // The pixel budget is the smaller of 12 million and maxMemory/32, but at least 2 million;
        // a 256 MiB heap gives about 8.39 million.
        val decodeBudget = min(12_000_000L, Runtime.getRuntime().maxMemory() / 32L).coerceAtLeast(2_000_000L)
        // Double the sample size while the image is over budget or still at least twice the target size.
        var sampleSize = 1
        // Here && binds tighter than ||. Example: a 4000x3000 image with a 1000x750 target and an
        // 8.39 million budget goes to 2 because it is over budget, then to 4 because 1000 and 750
        // still fit, then stops at 500 < 1000, decoding 1000x750.
        while (
            bounds.outWidth.toLong() / sampleSize * (bounds.outHeight.toLong() / sampleSize) > decodeBudget ||
            bounds.outWidth / (sampleSize * 2) >= targetWidth &&
            bounds.outHeight / (sampleSize * 2) >= targetHeight
        ) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: error("无法解码照片：$uri")
        // If the EXIF stream cannot be opened, the photo is treated as normally oriented.
        val orientation = resolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        } ?: ExifInterface.ORIENTATION_NORMAL
        val matrix = Matrix()
        // Orientations not listed, such as normal or undefined, leave the matrix as identity.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // Transpose is a 90-degree turn followed by a horizontal mirror. Transverse uses 270
            // instead.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        if (matrix.isIdentity) return decoded
        // createBitmap can return the same instance, so the source is recycled only when a new
        // bitmap was made.
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            .also { rotated ->
                if (rotated !== decoded) decoded.recycle()
            }
    }

    /**
     * Scales the photo to cover the cell, enlarges it by zoom, shifts it by the clamped offset and
     * rotates it about the shifted center, clipped to the cell.
     */
    private fun drawPhoto(
        canvas: Canvas,
        photo: Bitmap,
        cell: RectF,
        transform: PhotoTransform,
        paint: Paint
    ) {
        val containerWidth = cell.width()
        val containerHeight = cell.height()
        // Normalizes any turn count to 0..3, so -1 becomes 3.
        val turns = ((transform.clockwiseQuarterTurns % 4) + 4) % 4
        val rotatedForViewing = turns % 2 != 0
        val viewWidth = if (rotatedForViewing) photo.height else photo.width
        val viewHeight = if (rotatedForViewing) photo.width else photo.height
        // Cover scaling: a 1000x1000 photo in a 600x400 cell scales by 0.6 to 600x600, leaving 200
        // px of vertical overflow, so maxOffsetY is 100.
        val scale = max(containerWidth / viewWidth, containerHeight / viewHeight)
        val zoom = transform.zoom.coerceIn(1f, 5f)
        val drawnWidth = viewWidth * scale * zoom
        val drawnHeight = viewHeight * scale * zoom
        val maxOffsetX = ((drawnWidth - containerWidth) / 2f).coerceAtLeast(0f)
        val maxOffsetY = ((drawnHeight - containerHeight) / 2f).coerceAtLeast(0f)
        // Offsets are fractions of the cell size: offsetY 0.5 in a 400 px cell asks for 200 and is
        // clamped to 100, so no photo edge moves inside the cell.
        val offsetX = (transform.offsetX * containerWidth).coerceIn(-maxOffsetX, maxOffsetX)
        val offsetY = (transform.offsetY * containerHeight).coerceIn(-maxOffsetY, maxOffsetY)
        val centerX = cell.centerX() + offsetX
        val centerY = cell.centerY() + offsetY
        // The drawn sizes are in viewing orientation; they are swapped back because the canvas
        // rotation turns the unrotated bitmap afterward.
        val destinationWidth = if (rotatedForViewing) drawnHeight else drawnWidth
        val destinationHeight = if (rotatedForViewing) drawnWidth else drawnHeight
        // save and restore keep the clip and the transforms from reaching the next cell.
        canvas.save()
        canvas.clipRect(cell)
        canvas.translate(centerX, centerY)
        canvas.rotate(turns * 90f)
        val target = RectF(
            -destinationWidth / 2f,
            -destinationHeight / 2f,
            destinationWidth / 2f,
            destinationHeight / 2f
        )
        canvas.drawBitmap(photo, null, target, paint)
        canvas.restore()
    }
}
