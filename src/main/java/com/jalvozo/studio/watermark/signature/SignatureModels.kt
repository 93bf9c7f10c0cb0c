package com.jalvozo.studio.watermark.signature

import android.graphics.Bitmap

/** A point in the 1200 × 1260 signature space that HandwritingCanvas maps touches into. */
data class InkPoint(val x: Float, val y: Float)

/** One pen stroke; [width] is the pen width in signature space. */
data class InkStroke(val points: List<InkPoint>, val width: Float)

/** A signature waiting for a name: imported, handwritten or extracted. */
data class ImportedSignature(val bitmap: Bitmap, val hasTransparency: Boolean, val wasResized: Boolean)

data class SignatureAsset(val id: String, val name: String, val createdAt: Long)

/** cutoff is 240 with the colour key and 210 without, as ExtractionControls sets them. */
data class ExtractionSettings(
    val crop: ExtractionCrop = ExtractionCrop(),
    val cutoff: Float = 210f,
    val colorKey: Boolean = false,
    val automatic: Boolean = true,
    val lightInk: Boolean = false,
    val removeSpecks: Boolean = false,
)

data class ExtractionState(
    val source: Bitmap? = null,
    val background: BackgroundKey? = null,
    val reducedSource: Boolean = false,
    val settings: ExtractionSettings = ExtractionSettings(),
    val result: Bitmap? = null,
    val processing: Boolean = false,
    val exporting: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
