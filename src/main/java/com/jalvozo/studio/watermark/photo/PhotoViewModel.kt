/*
 * Holds the state of a one-photo watermark screen and runs import and export off the main thread.
 * Each action sets a busy flag in one StateFlow, so another import or export is ignored until the
 * first one finishes. Results come back through that same state as a photo, a one-shot message or
 * share, or a saved record. The UI clears one-shot values through the consume methods after
 * showing them.
 */
package com.jalvozo.studio.watermark.photo

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PhotoViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PhotoRepository(File(application.cacheDir, "photo-session"))
    private val exporter = PhotoExporter(application)
    private val mutable = MutableStateFlow(PhotoState())
    val state: StateFlow<PhotoState> = mutable.asStateFlow()

    init {
        // Removes session files left by an earlier process, because the repository writes into
        // this same directory. listFiles returns null when the directory is missing, so nothing
        // runs then.
        File(application.cacheDir, "photo-session").listFiles()?.forEach { it.delete() }
        // Drop leftover temp files and exports older than a week
        File(application.cacheDir, "exports").listFiles()
            ?.filter { it.extension == "tmp" || System.currentTimeMillis() - it.lastModified() > 7L * 24 * 60 * 60 * 1000 }
            ?.forEach { it.delete() }
    }

    fun consumeMessage() { mutable.value = mutable.value.copy(message = null) }
    fun consumeShare() { mutable.value = mutable.value.copy(share = null) }
    fun reportMessage(message: String) { mutable.value = mutable.value.copy(message = message) }

    fun export(request: PhotoExportRequest, saveToAlbum: Boolean) {
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(busy = true, progress = "正在合成原尺寸照片…")
        viewModelScope.launch {
            var rendered: ExportedPhoto? = null
            try {
                rendered = withContext(Dispatchers.IO) { exporter.render(request) }
                if (!saveToAlbum) {
                    // On the share path the rendered file is kept, so the share target can still
                    // read it. Only the album path deletes it.
                    mutable.value = mutable.value.copy(share = exporter.sharePhoto(rendered))
                } else {
                    mutable.value = mutable.value.copy(progress = "正在保存到相册…")
                    val saved = withContext(Dispatchers.IO) { exporter.saveToAlbum(rendered) }
                    mutable.value = mutable.value.copy(
                        message = "已保存到相册 · ${saved.width} × ${saved.height}",
                        saved = saved,
                    )
                    // The file is deleted only after saveToAlbum returns. If saving throws, one of
                    // the catch blocks deletes it instead.
                    rendered.file.delete()
                }
            } catch (exception: CancellationException) {
                rendered?.file?.delete()
                // Rethrown so the coroutine ends as cancelled. The finally block still clears
                // busy.
                throw exception
            } catch (_: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. A
                // full-size render can fail this way.
                rendered?.file?.delete()
                mutable.value = mutable.value.copy(message = "原尺寸合成所需内存不足，请选择较小的照片后重试。")
            } catch (exception: Exception) {
                rendered?.file?.delete()
                mutable.value = mutable.value.copy(message = exception.message ?: "导出失败，请重试。")
            } finally {
                // Runs on every path, including cancellation, so busy and progress are always
                // reset after an export.
                mutable.value = mutable.value.copy(busy = false, progress = null)
            }
        }
    }

    fun importPhoto(uri: Uri, onImported: () -> Unit) {
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(busy = true)
        viewModelScope.launch {
            try {
                val photo = withContext(Dispatchers.IO) {
                    repository.import(getApplication<Application>().contentResolver, uri)
                }
                val previous = mutable.value.photo
                // Publishes a fresh PhotoState, so message, share and saved from the earlier photo
                // are dropped and busy takes its default.
                mutable.value = PhotoState(photo = photo)
                // The old file is deleted only after the new state is published, so the state
                // never points at a deleted file.
                previous?.file?.delete()
                onImported()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // On failure the current photo stays and busy is cleared here explicitly.
                mutable.value = mutable.value.copy(
                    busy = false,
                    message = exception.message ?: "导入失败，请重试。",
                )
            }
        }
    }
}
