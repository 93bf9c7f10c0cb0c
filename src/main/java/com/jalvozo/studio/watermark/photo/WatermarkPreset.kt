package com.jalvozo.studio.watermark.photo

/** 水印预设。 */
data class WatermarkPreset(
    val id: String,
    val name: String,
    val signatureId: String?,
    val pose: WatermarkPose,
    val opacity: Float,
    val ink: Int,
    val format: PhotoFormat,
    val quality: Int
)
