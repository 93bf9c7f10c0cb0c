/*
 * Gathers one export's inputs. Photo and signature may be null, so users of this class must check
 * them.
 */
package com.jalvozo.studio.watermark.photo

import android.graphics.Bitmap

data class PhotoExportRequest(
    val photo: ImportedPhoto?,
    val signature: Bitmap?,
    val pose: WatermarkPose,
    val opacity: Float,
    val ink: Int,
    val format: PhotoFormat,
    val quality: Int,
)
