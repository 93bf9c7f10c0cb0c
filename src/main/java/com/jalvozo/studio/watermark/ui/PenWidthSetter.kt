/*
 * Adapts setPenWidth into a (Float) -> Unit callback, passing each value unchanged to the view
 * model.
 */
package com.jalvozo.studio.watermark.ui

import com.jalvozo.studio.watermark.signature.SignatureViewModel

internal class PenWidthSetter(private val viewModel: SignatureViewModel) : (Float) -> Unit {
    override fun invoke(value: Float) { viewModel.setPenWidth(value) }
}
