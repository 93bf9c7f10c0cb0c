package com.jalvozo.studio.watermark.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Returns only after the snackbar closes; overlapping calls are shown one at a time.
 */
suspend fun showStudioSnackbar5(snackbar: SnackbarHostState, message: String) {
    snackbar.showSnackbar(message)
}
