/*
 * Turns a relative pose into a pixel rectangle that keeps the signature's aspect ratio and stays
 * inside the photo with a margin.
 */
package com.jalvozo.studio.watermark.photo

object WatermarkGeometry {
    fun resolve(
        photoWidth: Float,
        photoHeight: Float,
        signatureRatio: Float,
        pose: WatermarkPose
    ): WatermarkBounds {
        require(photoWidth > 0f && photoHeight > 0f && signatureRatio > 0f)
        val margin = minOf(photoWidth, photoHeight) * 0.025f
        val requestedWidth = pose.width.coerceIn(0.08f, 0.65f) * photoWidth
        // The 0.9999 factor keeps the width below the space between margins, so the clamp ranges
        // below stay non-empty. Example: a 4000×3000 photo with ratio 2 and the default pose gives
        // width 720, height 360 and centre x 3520.
        val maximumWidth = minOf(
            (photoWidth - margin * 2f) * 0.9999f,
            (photoHeight - margin * 2f) * 0.9999f * signatureRatio
        )
        val width = minOf(requestedWidth, maximumWidth)
        val height = width / signatureRatio
        val halfX = width / 2f
        val halfY = height / 2f
        val centerX = (pose.x * photoWidth)
            .coerceIn(halfX + margin, photoWidth - halfX - margin)
        val centerY = (pose.y * photoHeight)
            .coerceIn(halfY + margin, photoHeight - halfY - margin)
        return WatermarkBounds(centerX, centerY, width, height, halfX, halfY)
    }
}
