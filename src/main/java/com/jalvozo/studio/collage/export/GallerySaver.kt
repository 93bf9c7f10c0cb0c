/*
 * Writes an exported collage into the shared Pictures/Jalvozo Studio album and returns its Uri.
 * save retries saveOnce at smaller sizes after OutOfMemoryError. saveOnce writes once, through a
 * pending MediaStore row on Android 10 and later or a scanned file on older versions, and deletes
 * partial output on failure.
 */
package com.jalvozo.studio.collage.export

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.jalvozo.studio.media.RecentWorks
import java.io.File
import java.io.FileOutputStream

object GallerySaver {
  fun save(
    context: Context,
    displayName: String,
    request: CollageExporter.Request,
    onProgress: (Float, String) -> Unit = { _, _ -> },
  ): Uri {
    // Keeps the last OutOfMemoryError so the final exception carries it as cause; any other
    // exception leaves the loop at once.
    var oom: OutOfMemoryError? = null
    // Retry with smaller output sizes when the export runs out of memory, never above the requested one.
    for (size in listOf(request.maxLongSide, 3072, 2048).map { it?.coerceAtMost(request.maxLongSide ?: it) }.distinct()) {
      // Example: maxLongSide 2500 tries 2500 then 2048, 1000 collapses to a single try, and null
      // tries null, 3072, 2048.
      try {
        val uri = saveOnce(context, displayName, request.copy(maxLongSide = size), onProgress)
        // Only a collage that saved successfully is recorded as a recent work.
        RecentWorks.add(context, uri, displayName, "拼图")
        onProgress(1f, "保存完成")
        return uri
      } catch (e: OutOfMemoryError) {
        oom = e
        onProgress(.05f, "照片较大，正在调整尺寸重试")
        System.gc()
      }
    }
    // Reached only after every candidate size ran out of memory.
    throw IllegalStateException("照片尺寸过大，无法完成保存", oom)
  }

  private fun saveOnce(
    context: Context,
    displayName: String,
    request: CollageExporter.Request,
    onProgress: (Float, String) -> Unit,
  ): Uri {
    val resolver = context.contentResolver
    onProgress(.02f, "正在准备保存")
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Jalvozo Studio")
        // A pending entry stays hidden from other apps until IS_PENDING is cleared below.
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
      val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: error("无法在相册中创建照片")
      try {
        val stream = resolver.openOutputStream(uri, "w") ?: error("无法写入相册照片")
        stream.use { CollageExporter.export(resolver, it, request, onProgress) }
        // Publish the entry once the image is fully written.
        val done = ContentValues().apply {
          put(MediaStore.Images.Media.IS_PENDING, 0)
        }
        // A failed update throws here, so the catch below still removes the row.
        check(resolver.update(uri, done, null, null) > 0) { "无法完成相册保存" }
        uri
      } catch (error: Throwable) {
        // runCatching keeps a failing delete from hiding the original error.
        runCatching { resolver.delete(uri, null, null) }
        throw error
      }
    } else {
      val folder = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        "Jalvozo Studio",
      )
      if (!folder.isDirectory && !folder.mkdirs()) error("无法创建相册目录")
      val file = File(folder, displayName)
      try {
        FileOutputStream(file).use { CollageExporter.export(resolver, it, request, onProgress) }
        // Lets the gallery index the new file; no completion callback is awaited.
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/png"), null)
        // The authority must match a declared FileProvider, or this call throws.
        FileProvider.getUriForFile(context, context.packageName + ".exports", file)
      } catch (error: Throwable) {
        file.delete()
        throw error
      }
    }
  }
}
