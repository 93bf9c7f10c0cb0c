package com.jalvozo.studio.watermark.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed, so the caller waits out its display.
 */
suspend fun showStudioSnackbar4(snackbar: SnackbarHostState, message: String) {
    snackbar.showSnackbar(message)
}
