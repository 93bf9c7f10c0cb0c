package com.jalvozo.studio.watermark.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed, so the caller waits out its display.
 * Later calls on this state wait their turn.
 */
suspend fun showStudioSnackbar(snackbar: SnackbarHostState, message: String) {
    snackbar.showSnackbar(message)
}
