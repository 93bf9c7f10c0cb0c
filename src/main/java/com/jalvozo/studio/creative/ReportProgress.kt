/*
 * Publishes a progress fraction and a stage label on the main dispatcher, so suspending background
 * work can update the shared Compose state.
 */
package com.jalvozo.studio.creative

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportProgress(
    amount: Float,
    description: String,
    progress: MutableFloatState,
    stage: MutableState<String>
) = withContext(Dispatchers.Main) {
    progress.value = amount
    stage.value = description
}
