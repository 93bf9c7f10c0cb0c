package com.jalvozo.studio

import android.app.Application
import android.graphics.Bitmap

/**
 * Robolectric's native graphics must first load on the main thread: when a background decoder
 * (Coil, a view model's IO work) loads it first, its JNI set-up can abort the test JVM.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).recycle()
    }
}
