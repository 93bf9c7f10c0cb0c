package com.jalvozo.studio.watermark.ui

import androidx.compose.material3.SnackbarHostState

/**
 * The caller's coroutine stays suspended for as long as the snackbar is visible.
 */
suspend fun showStudioSnackbar8(snackbar: SnackbarHostState, message: String) {
    snackbar.showSnackbar(message)
}
