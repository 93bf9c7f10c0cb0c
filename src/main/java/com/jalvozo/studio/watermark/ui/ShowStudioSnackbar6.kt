package com.jalvozo.studio.watermark.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until dismissed; later calls on this state wait their turn.
 */
suspend fun showStudioSnackbar6(snackbar: SnackbarHostState, message: String) {
    snackbar.showSnackbar(message)
}
