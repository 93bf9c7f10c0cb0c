/*
 * Drives a photo-editing screen: it imports a chosen photo into a session cache directory,
 * re-renders a debounced preview as settings change, and exports the full edit to the album. Every
 * result reaches the UI through one StateFlow of EditState, which is replaced on open and copied
 * on other steps. Stored jobs let a new open or update cancel older work. The busy flag blocks
 * edits and a second export while an import or export runs.
 */
package com.jalvozo.studio.photoedit

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.jalvozo.studio.photoedit.editing.EditSettings
import com.jalvozo.studio.photoedit.editing.PhotoEditorEngine
import com.jalvozo.studio.watermark.photo.ExportedPhoto
import com.jalvozo.studio.watermark.photo.PhotoExporter
import com.jalvozo.studio.watermark.photo.PhotoFormat
import com.jalvozo.studio.watermark.photo.PhotoRepository

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PhotoEditViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(EditState())
    val state: StateFlow<EditState> = mutable.asStateFlow()
    /**
     * Working files for the current session live here.
     */
    private val directory = File(application.cacheDir, "edit-session")
    /**
     * Set only after an import succeeds, so a failed open of the same uri can be retried.
     */
    private var input: String? = null
    private var previewJob: Job? = null
    private var openJob: Job? = null
    /**
     * Clears files left behind by an earlier session before any import writes new ones.
     */
    init { directory.listFiles()?.forEach { it.delete() } }

    fun open(uri: String) {
        // The early return needs a loaded photo too; after an error, photo is null and the same
        // uri opens again.
        if (input == uri && mutable.value.photo != null) return
        // The pending preview render and an earlier import still running are cancelled so they
        // cannot write an old photo into the new state or delete the new photo's file.
        previewJob?.cancel(); openJob?.cancel(); mutable.value = EditState(busy = true)
        openJob = viewModelScope.launch {
            try {
                val photo = withContext(Dispatchers.IO) {
                    PhotoRepository(directory).import(getApplication<Application>().contentResolver, Uri.parse(uri))
                }
                input = uri
                mutable.value = EditState(photo = photo, preview = photo.preview)
                // Only the new photo's file is kept in the session directory.
                directory.listFiles()?.filter { it != photo.file }?.forEach { it.delete() }
            } catch (error: CancellationException) { throw error
            } catch (error: Exception) { mutable.value = EditState(error = error.message ?: "无法打开照片") }
        }
    }

    fun update(settings: EditSettings) {
        // Edits are ignored during an import or export.
        if (mutable.value.busy) return
        previewJob?.cancel(); val photo = mutable.value.photo ?: return
        // The new settings show at once, and the last export is cleared because it no longer
        // matches them.
        mutable.value = mutable.value.copy(settings = settings.normalized(), rendering = true, exported = null)
        previewJob = viewModelScope.launch {
            try {
                // Debounce rapid setting changes before rendering the preview.
                delay(90)
                // Renders from the photo's preview bitmap, not the full file, which only export
                // decodes.
                val preview = withContext(Dispatchers.Default) { PhotoEditorEngine.applyEdits(photo.preview, settings.normalized()) }
                mutable.value = mutable.value.copy(preview = preview, rendering = false)
            } catch (error: CancellationException) { throw error
            } catch (error: Exception) { mutable.value = mutable.value.copy(rendering = false, error = error.message) }
        }
    }

    fun clearError() { mutable.value = mutable.value.copy(error = null) }

    fun reportError(message: String) { mutable.value = mutable.value.copy(error = message) }

    fun export() {
        // The snapshot's settings are the ones exported, since update is blocked while busy.
        val current = mutable.value; val photo = current.photo ?: return
        if (current.busy) return
        mutable.value = current.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) {
                    // Downsample until the longest side fits within 4096 px.
                    val options = BitmapFactory.Options().apply { inSampleSize = 1 }
                    // Integer division, doubling the sample size: a 10000×7500 photo gives 10000,
                    // then 5000, then 2500, stopping at inSampleSize 4.
                    while (max(photo.width, photo.height) / options.inSampleSize > 4_096) options.inSampleSize *= 2
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888
                    val decoded = BitmapFactory.decodeFile(photo.file.path, options)
                        ?: error("无法读取照片")
                    var oriented: Bitmap? = null; var edited: Bitmap? = null
                    // A random name keeps exports apart; the file is deleted in finally once the
                    // album has it.
                    val output = File(getApplication<Application>().cacheDir, "exports/Acme_Edit_${UUID.randomUUID()}.jpg")
                    output.parentFile?.mkdirs()
                    // The finally block recycles all bitmaps, skipping oriented when orient
                    // returned the decoded bitmap itself, so that one is not recycled twice.
                    try {
                        oriented = PhotoRepository.orient(decoded, photo.orientation)
                        edited = PhotoEditorEngine.applyEdits(oriented, current.settings)
                        output.outputStream().use { check(edited.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
                        PhotoExporter(getApplication()).saveToAlbum(
                            ExportedPhoto(output, edited.width, edited.height, PhotoFormat.JPG),
                            "照片编辑"
                        )
                    } finally { edited?.recycle(); if (oriented !== decoded) oriented?.recycle(); decoded.recycle(); output.delete() }
                }
                // saved is the value returned by saveToAlbum, the last expression of the IO block.
                mutable.value = mutable.value.copy(busy = false, exported = saved)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not shown as a save failure.
                throw error
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(busy = false, error = error.message ?: "保存失败")
            } catch (error: OutOfMemoryError) {
                mutable.value = mutable.value.copy(busy = false, error = "照片过大，内存不足。请缩小照片后重试。")
            }
        }
    }
}
