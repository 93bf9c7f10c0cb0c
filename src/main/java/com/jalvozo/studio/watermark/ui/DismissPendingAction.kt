/*
 * Wraps the view model's dismissPending call as a no-argument function object for UI callbacks.
 */
package com.jalvozo.studio.watermark.ui

import com.jalvozo.studio.watermark.signature.SignatureViewModel

internal class DismissPendingAction(private val viewModel: SignatureViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissPending()
}
