/*
 * On disposal, recycles the rotated bitmap unless it is now the current photo, which must stay
 * usable.
 */
package com.jalvozo.studio.creative

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class RotatedPhotoDisposable(
    private val rotatedPhoto: Bitmap?,
    private val photo: MutableState<Bitmap?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (rotatedPhoto != null && rotatedPhoto !== photo.value) rotatedPhoto.recycle()
    }
}
