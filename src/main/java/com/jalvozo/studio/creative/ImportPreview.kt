/*
 * Imports a photo from a URI string through a repository rooted in a cache subfolder, deletes its
 * imported file and returns only the preview bitmap.
 */
package com.jalvozo.studio.creative

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.jalvozo.studio.watermark.photo.PhotoRepository
import java.io.File

internal fun importPreview(context: Context, uri: String): Bitmap {
    val repository = PhotoRepository(File(context.cacheDir, "creative-import"))
    return repository.import(context.contentResolver, Uri.parse(uri)).also { photo -> photo.file.delete() }.preview
}
