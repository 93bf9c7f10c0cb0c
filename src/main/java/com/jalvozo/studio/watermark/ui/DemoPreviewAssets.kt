/*
 * Supplies a demo photo and signature bitmap for previews, each built on first access and then
 * reused.
 */
package com.jalvozo.studio.watermark.ui

import android.content.res.Resources
import android.graphics.Bitmap
import com.jalvozo.studio.watermark.photo.createDemoSignatureBitmap
import com.jalvozo.studio.watermark.photo.decodeDemoPhoto

internal class DemoPreviewAssets(resources: Resources) {
    /**
     * The lazy block keeps the constructor's Resources so that it can decode on first read.
     */
    val photo: Bitmap by lazy { decodeDemoPhoto(resources) }
    val signature: Bitmap by lazy { createDemoSignatureBitmap() }
}
