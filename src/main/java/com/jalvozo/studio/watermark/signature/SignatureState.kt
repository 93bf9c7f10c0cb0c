/*
 * Holds one immutable snapshot of the signature screen: the loaded assets and their load flags,
 * the selection and its bitmap, drawn strokes with a redo list, and a pending import.
 */
package com.jalvozo.studio.watermark.signature

import android.graphics.Bitmap

/**
 * Every field has a default, so SignatureState() is the starting, unloaded state.
 */
data class SignatureState(
    val assets: List<SignatureAsset> = emptyList(),
    val loaded: Boolean = false,
    val loadFailed: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    val selected: SignatureAsset? = null,
    val selectedBitmap: Bitmap? = null,
    val strokes: List<InkStroke> = emptyList(),
    val redo: List<InkStroke> = emptyList(),
    val penWidth: Float = 9f,
    val pending: ImportedSignature? = null,
    val pendingOrigin: String = "手写",
)
