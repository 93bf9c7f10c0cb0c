/*
 * Sets progress to 0.20 with its stage label, on whatever thread calls it.
 */
package com.jalvozo.studio.creative

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private fun frameStage(
    progress: MutableFloatState,
    stage: MutableState<String?>,
) {
    progress.floatValue = 0.20f
    stage.value = "正在生成画幅"
}
