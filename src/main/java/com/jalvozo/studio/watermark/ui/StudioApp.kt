package com.jalvozo.studio.watermark.ui

import androidx.compose.runtime.Composable
import com.jalvozo.studio.watermark.photo.BatchStudioViewModel
import com.jalvozo.studio.watermark.photo.PhotoViewModel
import com.jalvozo.studio.watermark.signature.ExtractionViewModel
import com.jalvozo.studio.watermark.signature.SignatureViewModel

// Placeholder until the signature watermark screen is written.
@Composable
fun StudioApp(
    signatures: SignatureViewModel,
    photos: PhotoViewModel,
    extraction: ExtractionViewModel,
    batch: BatchStudioViewModel,
    onBack: () -> Unit,
    pendingUri: String?,
    onPendingConsumed: () -> Unit,
) = Unit
