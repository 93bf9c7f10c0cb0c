package com.jalvozo.studio

import android.app.Application
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.nio.ByteBuffer

/**
 * Robolectric's native graphics must first load on the main thread: when a background decoder
 * (Coil, a view model's IO work) loads it first, its JNI set-up can abort the test JVM.
 * FileProvider keeps each authority's roots in a static cache, and AndroidViewModelFactory its
 * instance with the Application in a static field: both would still hold an earlier test's data
 * folders, so both are cleared.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // A pixel copy through a java.nio buffer also sets up the runtime's nio class references.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { copyPixelsToBuffer(ByteBuffer.allocate(4)) }.recycle()
    }
}
