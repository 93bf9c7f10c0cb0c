package com.jalvozo.studio.watermark.photo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF

/** 按姿态把签名位图绘制到画布上；ink 0 为浅色、1 为黑色，其余保持原色。 */
internal object WatermarkRenderer {
    fun draw(
        canvas: Canvas, width: Float, height: Float,
        mark: Bitmap, pose: WatermarkPose, opacity: Float, ink: Int
    ): WatermarkBounds {
        val bounds = WatermarkGeometry.resolve(width, height, mark.width.toFloat() / mark.height, pose)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // Opacity is clamped to 0..1 before scaling, so 0.5 gives alpha 127 and out-of-range
        // values stay within 0..255.
        paint.alpha = (opacity.coerceIn(0f, 1f) * 255f).toInt()
        paint.colorFilter = when (ink) {
            // SRC_IN keeps the mark's alpha but replaces its colour, so any signature becomes one
            // flat tint.
            0 -> PorterDuffColorFilter(0xFFF3F6F8.toInt(), PorterDuff.Mode.SRC_IN)
            1 -> PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            else -> null
        }
        // bounds.x and bounds.y are the centre, and the rect extends half the width and height
        // each way.
        canvas.drawBitmap(mark, null, RectF(
            bounds.x - bounds.width / 2f, bounds.y - bounds.height / 2f,
            bounds.x + bounds.width / 2f, bounds.y + bounds.height / 2f), paint)
        return bounds
    }
}
