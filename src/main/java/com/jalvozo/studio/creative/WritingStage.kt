/*
 * Sets the shared progress state to the writing stage: ninety percent done, with its stage label.
 */
package com.jalvozo.studio.creative

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal fun writingStage(progress: MutableFloatState, stage: MutableState<String>) {
    progress.value = 0.9f
    stage.value = "正在写入相册"
}
