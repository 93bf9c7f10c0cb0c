/*
 * Draws a signature bitmap onto a canvas and returns the bounds it drew into. WatermarkGeometry
 * works out the placement from the canvas size, the bitmap's aspect ratio and the pose. The paint
 * applies the clamped opacity and, for ink 0 or 1, a single-colour tint. The file also renders a
 * fixed demo signature bitmap from a hard-coded path.
 */
package com.jalvozo.studio.watermark.photo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF

/** 按姿态把签名位图绘制到画布上；ink 0 为浅色、1 为黑色，其余保持原色。 */
internal object WatermarkRenderer {
    fun draw(
        canvas: Canvas, width: Float, height: Float,
        mark: Bitmap, pose: WatermarkPose, opacity: Float, ink: Int
    ): WatermarkBounds {
        // The aspect ratio is width over height, so a 640x280 mark gives about 2.29.
        val bounds = WatermarkGeometry.resolve(width, height, mark.width.toFloat() / mark.height, pose)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // Opacity is clamped before scaling, so values outside 0 to 1 cannot wrap, and 0.5 gives
        // alpha 127 because toInt truncates 127.5.
        paint.alpha = (opacity.coerceIn(0f, 1f) * 255f).toInt()
        // SRC_IN keeps the mark's alpha but replaces its colour, so the signature becomes a solid
        // silhouette in the chosen ink.
        paint.colorFilter = when (ink) {
            0 -> PorterDuffColorFilter(0xFFF3F6F8.toInt(), PorterDuff.Mode.SRC_IN)
            1 -> PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            else -> null
        }
        // bounds.x and bounds.y are taken as the centre, and the null source rect scales the whole
        // bitmap into the destination.
        canvas.drawBitmap(mark, null, RectF(
            bounds.x - bounds.width / 2f, bounds.y - bounds.height / 2f,
            bounds.x + bounds.width / 2f, bounds.y + bounds.height / 2f), paint)
        return bounds
    }
}

/** 绘制内置演示签名位图。 */
internal fun createDemoSignatureBitmap(): Bitmap {
    val bitmap = Bitmap.createBitmap(640, 280, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // A 4x scale on the 640x280 bitmap gives a 160x70 drawing space for the path coordinates
    // below.
    canvas.scale(4f, 4f)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 2f; strokeCap = Paint.Cap.ROUND
    }
    canvas.drawPath(Path().apply {
        moveTo(32f, 62f); cubicTo(42f, 40f, 61f, 7f, 65f, 5f); cubicTo(68f, 2f, 40f, 56f, 16f, 60f)
        cubicTo(1f, 64f, 20f, 48f, 48f, 43f); cubicTo(70f, 39f, 89f, 30f, 93f, 30f); cubicTo(86f, 44f, 84f, 53f, 94f, 45f)
        cubicTo(108f, 29f, 105f, 32f, 103f, 45f); cubicTo(117f, 26f, 120f, 31f, 115f, 43f)
        cubicTo(127f, 29f, 130f, 34f, 128f, 42f); cubicTo(124f, 49f, 140f, 43f, 154f, 39f)
    }, paint)
    // Switching to FILL makes the circle a solid dot rather than a ring.
    paint.style = Paint.Style.FILL
    canvas.drawCircle(96f, 23f, 1.5f, paint)
    return bitmap
}
