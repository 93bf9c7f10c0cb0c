package com.jalvozo.studio

import android.app.Application
import android.graphics.Bitmap
import java.nio.ByteBuffer

/**
 * Robolectric's native graphics must first load on the main thread: when a background decoder
 * (Coil, a view model's IO work) loads it first, its JNI set-up can abort the test JVM.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A pixel copy through a java.nio buffer also sets up the runtime's nio class references.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { copyPixelsToBuffer(ByteBuffer.allocate(4)) }.recycle()
    }
}
