/*
 * Renders a photo to a quality-80 JPEG file. It decodes the full-resolution original, orients it
 * and makes sure it is a mutable ARGB_8888 bitmap. It then applies drawEffect in place, one
 * horizontal band at a time, feeding it a scratch copy of that band's original pixels. Progress
 * goes to onProgress between phases, and the result splits elapsed time into decode, effect and
 * encode-plus-write. On any failure the output file is deleted, and intermediate bitmaps are
 * recycled on every exit.
 */
package com.jalvozo.studio.creative

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import com.jalvozo.studio.watermark.photo.ImportedPhoto
import com.jalvozo.studio.watermark.photo.PhotoRepository
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object CreativeJpegExporter {
    suspend fun render(
        photo: ImportedPhoto,
        path: Path,
        file: File,
        onProgress: suspend (Float, String) -> Unit = { _, _ -> },
    ): CreativeExportTiming {
        // elapsedRealtime is monotonic, so the phase durations are unaffected by wall-clock
        // changes.
        val start = SystemClock.elapsedRealtime()
        // decoded and full track which bitmaps the finally block must still recycle, so each is
        // set to null once its bitmap has been freed.
        var decoded: Bitmap? = null
        var full: Bitmap? = null
        return try {
            val options = BitmapFactory.Options().apply {
                // Sample size 1 and no density scaling keep the decode at the original pixel size.
                inSampleSize = 1
                inScaled = false
                inMutable = true
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            decoded = BitmapFactory.decodeFile(photo.file.path, options)
                ?: error("无法读取原图")
            val oriented = PhotoRepository.orient(decoded, photo.orientation)
            full = oriented
            // orient may return the same bitmap, and only a distinct result lets the decoded one
            // be freed early.
            if (oriented !== decoded) {
                decoded.recycle()
                decoded = null
            }
            val writable = if (oriented.isMutable) oriented else oriented.copy(Bitmap.Config.ARGB_8888, true)
                ?: error("无法创建可编辑图片")
            full = writable
            if (writable !== oriented) {
                oriented.recycle()
                if (decoded === oriented) decoded = null
            }
            val decodedAt = SystemClock.elapsedRealtime()
            onProgress(0.15f, "正在处理留彩效果")

            // Apply the effect in horizontal strips so the scratch copy stays small
            val canvas = Canvas(writable)
            // Rows per strip are 500_000 / width, clamped to 1..128. A width of 4000 gives 125
            // rows (about 2 MB of scratch), and a width of 1000 gives 500, clamped to 128.
            val strip = Bitmap.createBitmap(writable.width, (500_000 / writable.width).coerceIn(1, 128), Bitmap.Config.ARGB_8888)
            val scanline = Canvas(strip)
            val copyPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
            try {
                var top = 0
                while (top < writable.height) {
                    // Checking once per strip lets a cancelled job stop mid-effect, and the
                    // cancellation exception reaches the catch, which deletes the file.
                    coroutineContext.ensureActive()
                    val bottom = minOf(top + strip.height, writable.height)
                    // SRC overwrites the reused strip rather than blending onto the previous band,
                    // so the snapshot holds only this band's unmodified pixels.
                    scanline.drawBitmap(writable, Rect(0, top, writable.width, bottom), Rect(0, 0, writable.width, bottom - top), copyPaint)
                    val checkpoint = canvas.save()
                    canvas.clipRect(0, top, writable.width, bottom)
                    canvas.translate(0f, top.toFloat())
                    // Each strip gets a fresh Path copy shifted up by top, which cancels the
                    // canvas translation so the path lands at its original image position.
                    drawEffect(canvas, strip, Path(path).apply { offset(0f, -top.toFloat()) })
                    canvas.restoreToCount(checkpoint)
                    top = bottom
                    // Strips map linearly onto progress 0.15 to 0.60.
                    onProgress(top * 0.45f / writable.height + 0.15f, "正在处理留彩效果")
                }
            } finally {
                strip.recycle()
            }
            // DST_OVER puts white behind the image, so any transparent pixels are composited onto
            // white before encoding to JPEG, which stores no alpha.
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER)
            val processedAt = SystemClock.elapsedRealtime()
            onProgress(0.65f, "正在编码 JPEG · 质量 80%")

            file.parentFile?.mkdirs()
            FileOutputStream(file).use { stream ->
                if (!writable.compress(Bitmap.CompressFormat.JPEG, 80, stream)) error("JPEG 编码失败")
                // Syncing the descriptor forces the bytes to storage before the encode time is
                // measured.
                stream.fd.sync()
            }
            val encodedAt = SystemClock.elapsedRealtime()
            CreativeExportTiming(decodedAt - start, processedAt - decodedAt, encodedAt - processedAt).also {
                Log.i("CreativeExport", "JPEG80 ${writable.width}x${writable.height}: decode=${it.decodeMs}ms effect=${it.effectMs}ms encode_write=${it.encodeMs}ms bytes=${file.length()}")
            }
        } catch (error: Throwable) {
            // A partial or stale output is removed, then the original error is rethrown unchanged.
            file.delete()
            throw error
        } finally {
            // full is recycled only when it is a different object from decoded, so the same bitmap
            // is not recycled twice here.
            if (full !== decoded) full?.recycle()
            decoded?.recycle()
        }
    }
}
