/*
 * Clears the saving flag through the callback when the effect leaves composition.
 */
package com.jalvozo.studio.creative

import androidx.compose.runtime.DisposableEffectResult

private class SavingFlagReset(
    private val onSavingChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onSavingChanged(false)
}
