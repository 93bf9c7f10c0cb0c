/*
 * Maps a chunk-generation fraction onto the progress bar and sets the stage label, both on the
 * main thread.
 */
package com.jalvozo.studio.creative

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun chunkProgress(
    amount: Float,
    progress: MutableFloatState,
    stage: MutableState<String?>,
) {
    withContext(Dispatchers.Main) {
        // Spans 0.10 to 0.88; for example, amount 0.5 gives 0.10 + 0.39 = 0.49.
        progress.floatValue = 0.10f + amount * 0.78f
        stage.value = "正在分块生成无损画幅"
    }
}
