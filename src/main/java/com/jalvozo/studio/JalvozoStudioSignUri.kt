/*
 * Adapts sign into a Uri callback that passes the bound signature-input and route states along
 * with each Uri.
 */
package com.jalvozo.studio

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class JalvozoStudioSignUri(
    private val signatureInputState: MutableState<String>,
    private val routeState: MutableState<String>
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) { sign(signatureInputState, routeState, uri) }
}
