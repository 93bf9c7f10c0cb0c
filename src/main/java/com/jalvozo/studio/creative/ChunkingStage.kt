/*
 * Sets progress to 0.10, the value chunkProgress reports at amount 0, with the same label.
 */
package com.jalvozo.studio.creative

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private fun chunkingStage(
    progress: MutableFloatState,
    stage: MutableState<String?>,
) {
    progress.floatValue = 0.10f
    stage.value = "正在分块生成无损画幅"
}
