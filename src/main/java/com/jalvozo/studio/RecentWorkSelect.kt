/*
 * Callback that writes its captured work into the shared selected state each time it runs.
 */
package com.jalvozo.studio

import androidx.compose.runtime.MutableState

import com.jalvozo.studio.media.RecentWork

internal class RecentWorkSelect(
    private val work: RecentWork,
    private val selectedState: MutableState<RecentWork?>
) : () -> Unit {
    override fun invoke() { selectedState.value = work }
}
