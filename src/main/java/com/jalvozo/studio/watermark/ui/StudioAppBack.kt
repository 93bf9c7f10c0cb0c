/*
 * Packages back handling as a no-argument function object. It holds read-only State holders for
 * signature, photo, extraction and batch state. It also holds MutableState holders for the route,
 * the two discard flags and the three source strings. Each call forwards all ten holders to back.
 */
package com.jalvozo.studio.watermark.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jalvozo.studio.watermark.photo.BatchState
import com.jalvozo.studio.watermark.photo.PhotoState
import com.jalvozo.studio.watermark.signature.ExtractionState
import com.jalvozo.studio.watermark.signature.SignatureState

internal class StudioAppBack(
    private val signatureState: State<SignatureState>,
    private val photoState: State<PhotoState>,
    private val extractionState: State<ExtractionState>,
    private val batchState: State<BatchState>,
    private val route: MutableState<String>,
    private val discardExtraction: MutableState<Boolean>,
    private val showDiscard: MutableState<Boolean>,
    private val createSource: MutableState<String>,
    private val source: MutableState<String>,
    private val presetsSource: MutableState<String>,
) : () -> Unit {
    /**
     * back receives the holders rather than their current values, so it reads state as of each
     * invocation and can write the mutable ones.
     */
    override fun invoke() = back(signatureState, photoState, extractionState, batchState, route, discardExtraction, showDiscard, createSource, source, presetsSource)
}
