/*
 * Turns a photo request into a watermarked image file in the app's cache, then publishes that file
 * to the shared Pictures collection or exposes it for sharing. `render` takes one of two paths.
 * PNG exports of a real photo go to `TiledPngExporter`. Everything else decodes, orients,
 * composites and compresses one full bitmap. Both paths write to a random temporary file and
 * rename it to the final name only on success. `saveToAlbum` copies a rendered file into
 * MediaStore, while `sharePhoto` and `shareIntent` turn the same cached file into a content URI
 * and a send intent.
 */
package com.jalvozo.studio.watermark.photo

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.ExifInterface
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.jalvozo.studio.media.RecentWorks
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class PhotoExporter(private val context: Context) {
    /**
     * Exports live in a cache subfolder that is created when the exporter is built, so `render`
     * can write there without checking first.
     */
    private val directory = File(context.cacheDir, "exports").apply { mkdirs() }

    fun render(request: PhotoExportRequest): ExportedPhoto {
        val photo = request.photo
        // Refuse full-size non-PNG exports whose bitmaps (doubled when the photo must be
        // rotated or flipped) would not fit in the remaining heap.
        if (photo != null && request.format != PhotoFormat.PNG) {
            val runtime = Runtime.getRuntime()
            // This is the headroom the heap can still grow by plus the space already free inside
            // it.
            val available = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()
            // Four bytes per ARGB_8888 pixel are needed. For example, a 4000x3000 photo needs
            // 48,000,000 bytes, and orientation 6 doubles that to 96,000,000.
            val required = photo.width.toLong() * photo.height * 4L * (if (photo.orientation in 2..8) 2 else 1)
            // In that example the check needs 16,777,216 + 96,000,000 bytes to be below 75% of
            // what is available, so roughly 150 MB must be free.
            require(16L * 1024 * 1024 + required < available * 0.75) {
                "这张照片原尺寸导出所需内存较大，请切换 PNG 无损导出，PNG 支持分块处理大图。"
            }
        }

        // Output goes to a random `.tmp` name first, so a half-written file never carries the
        // final export name.
        val temporary = File(directory, UUID.randomUUID().toString() + ".tmp")
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val destination = File(
            directory,
            "Jalvozo_Signed_${stamp}_${UUID.randomUUID().toString().take(8)}.${request.format.extension}"
        )

        if (photo != null && request.format == PhotoFormat.PNG) {
            // PNG output is written tile by tile instead of decoding the whole photo at once.
            return try {
                TiledPngExporter.render(photo, request, temporary)
                check(temporary.renameTo(destination)) { "生成导出文件失败，请重试。" }
                ExportedPhoto(
                    file = destination,
                    width = photo.width,
                    height = photo.height,
                    format = PhotoFormat.PNG
                )
            } catch (errorDuringExport: Throwable) {
                // Both files are removed before rethrowing, so a failed export leaves nothing
                // behind in the cache.
                temporary.delete()
                destination.delete()
                throw errorDuringExport
            }
        }

        var source: Bitmap? = null
        var render: Bitmap? = null
        // These bitmaps are held outside the try block so that `finally` can recycle whatever was
        // allocated, even after a failure.
        var demoSignature: Bitmap? = null
        return try {
            val options = BitmapFactory.Options().apply {
                inMutable = true
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inScaled = false
            }
            source = if (photo != null) {
                BitmapFactory.decodeFile(photo.file.path, options)
            } else {
                decodeDemoPhoto(context.resources)
            }
            val decoded = checkNotNull(source) { "无法读取原照片，请重新选择。" }
            // When there is no photo, the demo image is treated as upright.
            val oriented = PhotoRepository.orient(decoded, photo?.orientation ?: ExifInterface.ORIENTATION_NORMAL)
            render = oriented
            // If orienting produced a new bitmap, the decoded one is freed at once to lower peak
            // memory. Nulling `source` stops `finally` from recycling it a second time.
            if (oriented !== decoded) {
                decoded.recycle()
                source = null
            }

            // JPEG cannot represent transparency, so composite the photo over opaque white
            // while keeping PNG alpha intact.
            val canvas = Canvas(oriented)
            if (request.format == PhotoFormat.JPG) {
                // `DST_OVER` paints white only behind the existing pixels, which fills transparent
                // areas without covering the photo.
                canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER)
            }
            // Only a demo signature created here is tracked for recycling. A signature supplied by
            // the caller is left to the caller.
            val bitmap = request.signature ?: createDemoSignatureBitmap().also { demoSignature = it }
            WatermarkRenderer.draw(
                canvas,
                oriented.width.toFloat(),
                oriented.height.toFloat(),
                bitmap,
                request.pose,
                request.opacity,
                request.ink
            )

            FileOutputStream(temporary).use { output ->
                check(oriented.compress(request.format.compression, request.quality.coerceIn(1, 100), output)) {
                    "照片编码失败，请重试。"
                }
                // The file is synced to storage before the rename, so the renamed file holds the
                // full encoded data.
                output.fd.sync()
            }
            check(temporary.renameTo(destination)) { "生成导出文件失败，请重试。" }
            ExportedPhoto(
                file = destination,
                width = oriented.width,
                height = oriented.height,
                format = request.format
            )
        } catch (errorDuringExport: Throwable) {
            temporary.delete()
            destination.delete()
            throw errorDuringExport
        } finally {
            render?.recycle()
            // `source` is recycled only when it is a different bitmap from `render`, which avoids
            // recycling the same bitmap twice.
            if (source !== render) {
                source?.recycle()
            }
            demoSignature?.recycle()
        }
    }

    fun saveToAlbum(exported: ExportedPhoto, kind: String = "签名水印"): SavedPhoto {
        // Before Android 10 the file is copied into the public Pictures folder directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return saveLegacy(exported)
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, exported.file.name)
            put(MediaStore.Images.Media.MIME_TYPE, exported.format.mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Jalvozo Studio")
            // While `IS_PENDING` is 1, the new entry stays hidden from other apps until its bytes
            // are fully copied.
            put(MediaStore.Images.Media.IS_PENDING, 1)
            put(MediaStore.Images.Media.WIDTH, exported.width)
            put(MediaStore.Images.Media.HEIGHT, exported.height)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("无法创建相册照片，请检查存储空间。")
        try {
            resolver.openOutputStream(uri, "w")?.use { output ->
                exported.file.inputStream().use { input -> input.copyTo(output) }
            } ?: error("无法写入相册照片。")
            val published = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
            // Clearing the pending flag publishes the entry. An update that touches anything other
            // than exactly one row counts as a failure.
            check(resolver.update(uri, published, null, null) == 1) { "相册照片发布失败，请重试。" }
            RecentWorks.add(context, uri, exported.file.name, kind)
            return SavedPhoto(uri, exported.file.name, exported.width, exported.height, exported.format)
        } catch (error: Throwable) {
            // Any failure, including one from `RecentWorks.add`, removes the MediaStore entry so
            // no empty or partial image is left in the gallery.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    @Suppress("DEPRECATION")
    private fun saveLegacy(exported: ExportedPhoto): SavedPhoto {
        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "Jalvozo Studio"
        )
        check(directory.isDirectory || directory.mkdirs()) { "无法创建相册目录，请检查存储权限。" }
        // The export's own file name is reused, and the stream overwrites any existing file with
        // that name.
        val destination = File(directory, exported.file.name)
        try {
            exported.file.inputStream().use { input ->
                destination.outputStream().use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            val values = ContentValues().apply {
                // The `DATA` column registers the copied file's path so the gallery can index it.
                // If registration fails, the copy is deleted in the catch block.
                put(MediaStore.Images.Media.DATA, destination.path)
                put(MediaStore.Images.Media.DISPLAY_NAME, destination.name)
                put(MediaStore.Images.Media.MIME_TYPE, exported.format.mime)
                put(MediaStore.Images.Media.WIDTH, exported.width)
                put(MediaStore.Images.Media.HEIGHT, exported.height)
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("相册登记失败。")
            return SavedPhoto(uri, destination.name, exported.width, exported.height, exported.format)
        } catch (error: Throwable) {
            destination.delete()
            throw error
        }
    }

    /**
     * `FileProvider` throws if the file is not under a path configured for this authority.
     */
    fun sharePhoto(exported: ExportedPhoto): SharePhoto = SharePhoto(
        uri = FileProvider.getUriForFile(context, "${context.packageName}.exports", exported.file),
        format = exported.format
    )

    companion object {
        fun shareIntent(photo: SharePhoto): Intent = Intent(Intent.ACTION_SEND).apply {
            type = photo.format.mime
            putExtra(Intent.EXTRA_STREAM, photo.uri)
            // The read grant applies to URIs in the intent's data and clip data, not to extras, so
            // the stream URI is also placed in the clip.
            clipData = ClipData.newRawUri("签名照片", photo.uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
