/*
 * Holds one immutable snapshot of a batch run. Every field has a default, so BatchState() is the
 * empty starting state.
 */
package com.jalvozo.studio.watermark.photo

import android.net.Uri

data class BatchState(
    val uris: List<Uri> = emptyList(),
    val busy: Boolean = false,
    val stopping: Boolean = false,
    val photo: ImportedPhoto? = null,
    val loading: Boolean = false,
    val message: String? = null,
    val progress: Int = 0,
    val results: List<BatchResult> = emptyList(),
    val done: Boolean = false,
)
