/*
 * Saves a creative edit at full resolution by importing the source URI into a cache folder and
 * scaling the preview-space mask path up to the imported size. It then renders a JPEG through
 * CreativeJpegExporter, reporting progress and stage text to Compose state, and saves that JPEG to
 * the album. Finally it records the result in recent works, and deletes the temporary files
 * whether saving succeeds or throws.
 */
package com.jalvozo.studio.creative

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Path
import android.net.Uri

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.jalvozo.studio.media.RecentWorks
import com.jalvozo.studio.watermark.photo.ExportedPhoto
import com.jalvozo.studio.watermark.photo.PhotoExporter
import com.jalvozo.studio.watermark.photo.PhotoFormat
import com.jalvozo.studio.watermark.photo.PhotoRepository
import com.jalvozo.studio.watermark.photo.SavedPhoto

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCreativeEdit(
    context: Context,
    uri: String,
    path: Path,
    progress: MutableFloatState,
    stage: MutableState<String>,
    source: Bitmap,
): SavedPhoto {
    val exportRepository = PhotoRepository(File(context.cacheDir, "creative-export"))
    val imported = exportRepository.import(context.contentResolver, Uri.parse(uri))
    val destination = File(context.cacheDir, "exports/Jalvozo_Creative_${UUID.randomUUID()}.jpg")
    try {
        // Only the full-resolution file is rendered, so the preview bitmap is recycled right away
        // to free its memory.
        imported.preview.recycle()
        withContext(Dispatchers.Main) { stage.value = "正在合成全分辨率画面..." }
        // Scale the mask path from the preview bitmap's coordinates up to the full-resolution image.
        val fullResolutionPath = Path(path).apply {
            transform(Matrix().apply {
                // For example, a 1080x810 preview over a 4320x3240 import gives a scale of 4 on
                // both axes.
                setScale(imported.width.toFloat() / source.width, imported.height.toFloat() / source.height)
            })
        }
        CreativeJpegExporter.render(imported, fullResolutionPath, destination) { fraction, label ->
            progress.floatValue = fraction
            stage.value = label
        }
        // Rendering has finished here, so progress is set to 0.94 on the main thread before the
        // album write.
        withContext(Dispatchers.Main) { progress.value = 0.94f; stage.value = "正在写入相册..." }
        val saved = PhotoExporter(context).saveToAlbum(
            ExportedPhoto(destination, imported.width, imported.height, PhotoFormat.JPG),
            "创意编辑 · 局部留彩",
        )
        RecentWorks.add(context, saved.uri, saved.name, "创意编辑 · 局部留彩")
        return saved
    } finally {
        // This runs on success and on failure, so neither the imported copy nor the rendered cache
        // JPEG is left behind.
        imported.file.delete()
        destination.delete()
    }
}
