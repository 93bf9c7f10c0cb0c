/*
 * Copies a content URI into a cache folder through PhotoRepository and returns the preview bitmap
 * with camera info read from the copy.
 */
package com.jalvozo.studio.creative

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.jalvozo.studio.watermark.photo.PhotoRepository
import java.io.File

private suspend fun Context.importFramePair(uri: String): Pair<Bitmap, CameraInfo?> {
    val repository = PhotoRepository(File(cacheDir, "frame-import"))
    val imported = repository.import(contentResolver, Uri.parse(uri))
    // The finally deletes the copy even when readInfo throws.
    return try {
        imported.preview to readInfo(imported.file)
    } finally {
        // The imported copy is only needed to read its metadata.
        imported.file.delete()
    }
}
