/*
 * Exports a full-size camera-frame edit of the photo at the given uri and saves it to the album.
 * The photo is first imported into a cache copy, and its size and orientation are adjusted for the
 * user's quarter-turns. The output is either a PNG rendered by CameraFramePngExporter or a JPEG
 * that is decoded, oriented, drawn on one canvas and encoded at quality 80. The progress and stage
 * states are updated on the Main dispatcher between steps. The finally block releases every bitmap
 * and deletes both temporary files, whether or not the save succeeds.
 */
package com.jalvozo.studio.creative

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.jalvozo.studio.watermark.photo.ExportedPhoto
import com.jalvozo.studio.watermark.photo.PhotoExporter
import com.jalvozo.studio.watermark.photo.PhotoFormat
import com.jalvozo.studio.watermark.photo.PhotoRepository
import com.jalvozo.studio.watermark.photo.SavedPhoto

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCameraFrame(context: Context, uri: String, format: PhotoFormat, rotatedPhoto: Bitmap?, camera: Bitmap?,
        info: String, rotation: MutableIntState, ratio: MutableFloatState, progress: MutableFloatState, stage: MutableState<String>,
        crop: MutableState<Boolean>, blur: MutableFloatState, offsetX: MutableFloatState, offsetY: MutableFloatState,): SavedPhoto {
    val repository = PhotoRepository(File(context.cacheDir, "frame-export"))
    val photo = repository.import(context.contentResolver, Uri.parse(uri))
    val output = File(context.cacheDir, "exports/Jalvozo_Camera_${UUID.randomUUID()}.${format.extension}")
    var full: Bitmap? = null
    var oriented: Bitmap? = null
    var framed: Bitmap? = null
    try {
        // Only the full-size file is used below, so the import's preview bitmap is released before
        // the large allocations.
        photo.preview.recycle()
        // An odd rotation count swaps the sides, so a 4000x3000 photo turned once becomes
        // 3000x4000.
        val rotatedWidth = if (rotation.intValue % 2 == 0) photo.width else photo.height
        val rotatedHeight = if (rotation.intValue % 2 == 0) photo.height else photo.width
        // The copy combines the file's EXIF orientation with the user rotation, so decoding and
        // card sizing both see the turned image. For example, a 3000-wide image at ratio 0.75
        // gives a 4000-high card, while free ratio at a height of 4000 gives 4000 + 1920 = 5920.
        val rotated = photo.copy(
            width = rotatedWidth,
            height = rotatedHeight,
            orientation = rotatedExifOrientation(photo.orientation, rotation.intValue),
        )
        // 自由比例（ratio <= 0）在原图高度下方留出 0.64 倍宽度的底边。
        val cardHeight = if (ratio.floatValue > 0f) {
            (rotated.width / ratio.floatValue).roundToInt()
        } else {
            (rotated.height + rotated.width * 0.64f).roundToInt()
        }
        // PNG needs both rotatedPhoto and camera; if either is null, checkNotNull throws before
        // rendering starts.
        if (format == PhotoFormat.PNG) {
            withContext(Dispatchers.Main) { exportStepOne(progress, stage) }
            CameraFramePngExporter.render(
                source = rotated, photo = checkNotNull(rotatedPhoto), camera = checkNotNull(camera),
                ratio = ratio.floatValue, crop = crop.value,
                blur = blur.floatValue, info = info, offsetX = offsetX.floatValue, offsetY = offsetY.floatValue, output = output,
            ) {
                exportStepTwo(progress, stage)
            }
        } else {
            // 估算解码原图（需旋转时两份）与成品画布所需内存，并预留 32MB 余量。
            val runtime = Runtime.getRuntime()
            // Free heap is the maximum heap minus what is in use now (total minus free).
            val available = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()
            // For example, 3000x4000 with orientation 6 needs 48,000,000 x 2 bytes for the photo
            // plus 3000 x 5920 x 4 bytes for the card.
            val required = rotated.width.toLong() * rotated.height * 4L * (if (rotated.orientation in 2..8) 2L else 1L) +
                rotated.width.toLong() * cardHeight * 4L
            // A failed check throws IllegalArgumentException before any decoding, asking the user
            // to pick PNG.
            require(required + 32L * 1024L * 1024L < available * 0.8) {
                "JPEG 原尺寸导出需要更多内存，请返回选择 PNG 无损分块保存。"
            }
            withContext(Dispatchers.Main) { exportStepFour(progress, stage) }
            full = BitmapFactory.decodeFile(photo.file.path) ?: error("原图解码失败")
            oriented = PhotoRepository.orient(full, rotated.orientation)
            // orient may return the same bitmap; only when it returns a new one is the decoded
            // original freed early, to lower peak memory.
            if (oriented !== full) {
                full.recycle()
                full = null
            }
            framed = Bitmap.createBitmap(rotated.width, cardHeight, Bitmap.Config.ARGB_8888)
            drawCameraCard(
                canvas = Canvas(checkNotNull(framed)), photo = checkNotNull(oriented),
                width = rotated.width, height = cardHeight, ratio = ratio.floatValue, crop = crop.value, blur = blur.floatValue,
                camera = checkNotNull(camera), info = info, offsetX = offsetX.floatValue, offsetY = offsetY.floatValue,
            )
            withContext(Dispatchers.Main) { exportStepFive(progress, stage) }
            output.parentFile?.mkdirs()
            // If compress returns false, check throws with the encoding-failure message.
            FileOutputStream(output).use { stream ->
                check(checkNotNull(framed).compress(Bitmap.CompressFormat.JPEG, 80, stream)) { "照片编码失败" }
            }
        }
        withContext(Dispatchers.Main) {
            progress.floatValue = 0.90f
            stage.value = "正在写入相册"
        }
        // The finally block below deletes the cache output only after this save call has returned.
        return PhotoExporter(context).saveToAlbum(
            ExportedPhoto(output, rotated.width, cardHeight, format),
            "创意编辑 · 相机画幅",
        )
    } finally {
        framed?.recycle()
        oriented?.recycle()
        // Skips the case where full and oriented are the same bitmap, so it is not recycled twice.
        if (full != null && full !== oriented) {
            full.recycle()
        }
        photo.file.delete()
        output.delete()
    }
}
