/*
 * Sets the shared progress state to the reading stage: five percent done, with its stage label.
 */
package com.jalvozo.studio.creative

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun readingStage(progress: MutableFloatState, stage: MutableState<String>) {
    progress.value = 0.05f
    stage.value = "正在读取原分辨率照片"
}
