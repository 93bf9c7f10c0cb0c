package com.jalvozo.studio.watermark.signature

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

/** Paints handwritten strokes and trims transparent margins off signature bitmaps. */
object InkRenderer {
    const val WIDTH = 1200
    const val HEIGHT = 1260

    /** Paints [strokes] scaled from the 1200 × 1260 signature space to [width] × [height]. */
    fun draw(canvas: Canvas, strokes: List<InkStroke>, width: Float, height: Float) {
        val scaleX = width / WIDTH
        val scaleY = height / HEIGHT
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(38, 52, 55)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        for (stroke in strokes) {
            paint.strokeWidth = stroke.width * minOf(scaleX, scaleY)
            val first = stroke.points.firstOrNull() ?: continue
            if (stroke.points.size == 1) {
                // A tap leaves a dot as wide as the pen.
                paint.style = Paint.Style.FILL
                canvas.drawCircle(first.x * scaleX, first.y * scaleY, paint.strokeWidth / 2f, paint)
                paint.style = Paint.Style.STROKE
                continue
            }
            val path = Path().apply {
                moveTo(first.x * scaleX, first.y * scaleY)
                stroke.points.drop(1).forEach { lineTo(it.x * scaleX, it.y * scaleY) }
            }
            canvas.drawPath(path, paint)
        }
    }

    /** Renders [strokes] at full signature size on a transparent bitmap cropped to the ink. */
    fun export(strokes: List<InkStroke>): Bitmap {
        val full = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        return try {
            draw(Canvas(full), strokes, WIDTH.toFloat(), HEIGHT.toFloat())
            cropTransparent(full)
        } finally {
            full.recycle()
        }
    }

    /** Returns a new bitmap cut to the pixels that are not fully transparent. */
    fun cropTransparent(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val row = IntArray(width)
        var left = width
        var top = -1
        var right = -1
        var bottom = -1
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1)
            val first = row.indexOfFirst { it ushr 24 != 0 }
            if (first < 0) continue
            if (top < 0) top = y
            bottom = y
            left = minOf(left, first)
            right = maxOf(right, row.indexOfLast { it ushr 24 != 0 })
        }
        require(top >= 0) { "签名图片没有可见内容。" }
        val copy = Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1)
        // createBitmap may hand back the same instance for a full-size cut; callers recycle the input.
        return if (copy === bitmap) bitmap.copy(Bitmap.Config.ARGB_8888, false) else copy
    }
}
