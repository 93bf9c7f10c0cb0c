/*
 * Sets progress to 0.65 with the encoding label, without switching threads as chunkProgress does.
 */
package com.jalvozo.studio.creative

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private fun encodingStage(
    progress: MutableFloatState,
    stage: MutableState<String?>,
) {
    progress.floatValue = 0.65f
    stage.value = "正在编码照片"
}
