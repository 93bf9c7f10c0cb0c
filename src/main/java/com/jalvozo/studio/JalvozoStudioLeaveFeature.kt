/*
 * Wraps the route and home-refresh states as a no-argument callback that hands both to
 * leaveFeature on each call.
 */
package com.jalvozo.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class JalvozoStudioLeaveFeature(
    private val routeState: MutableState<String>,
    private val homeRefreshState: MutableIntState
) : () -> Unit {
    override fun invoke() { leaveFeature(routeState, homeRefreshState) }
}
