/*
 * Runs a batch watermark session: up to 20 picked photo URIs live in one state flow, the first is
 * imported only to show a preview, and start imports, renders and saves each photo to the album in
 * turn on the IO dispatcher, appending one result per photo. Presets are read from and saved to a
 * files-dir repository. Short messages go through a separate nullable flow that the UI clears with
 * consumeMessage. The busy and loading flags keep select and start from overlapping.
 */
package com.jalvozo.studio.watermark.photo

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BatchStudioViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PhotoRepository(File(application.cacheDir, "batch-session"))
    private val exporter = PhotoExporter(application)
    private val presetsRepository = PresetRepository(File(application.filesDir, "watermark-presets"))
    private val mutableState = MutableStateFlow(BatchState())
    val state: StateFlow<BatchState> = mutableState.asStateFlow()
    private val presetList = MutableStateFlow<List<WatermarkPreset>>(emptyList())
    val presets: StateFlow<List<WatermarkPreset>> = presetList.asStateFlow()
    /**
     * Preset and selection-limit messages go here, while preview failures are stored in
     * BatchState.message instead.
     */
    private val messages = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = messages.asStateFlow()
    // Clear files left over from an earlier session before loading presets.
    init { File(application.cacheDir, "batch-session").listFiles()?.forEach { it.delete() }; try { presetList.value = presetsRepository.list() } catch (e: Exception) { messages.value = "预设读取失败，原文件已保留。" } }
    fun consumeMessage() { messages.value = null }
    fun select(uris: List<Uri>) {
        if (mutableState.value.busy || mutableState.value.loading) return
        // The limit is checked before duplicates are removed, so 21 picks are rejected even if
        // some repeat, while 20 picks with 2 repeats become 18 URIs.
        if (uris.size > 20) { messages.value = "一次最多选择 20 张照片，请重新选择。"; return }
        if (uris.isEmpty()) return
        // A fresh BatchState drops the results, progress and done flag of any earlier run.
        mutableState.value = BatchState(uris = uris.distinct(), loading = true)
        viewModelScope.launch {
            try {
                // Only the preview of the first photo is kept; its imported file is discarded.
                val photo = withContext(Dispatchers.IO) { repository.import(getApplication<Application>().contentResolver, uris.first()).also { it.file.delete() } }
                mutableState.value = mutableState.value.copy(photo = photo, loading = false)
            } catch (error: CancellationException) { throw error
            } catch (error: OutOfMemoryError) {
                mutableState.value = mutableState.value.copy(loading = false, message = "首张照片预览内存不足。")
            } catch (error: Exception) {
                mutableState.value = mutableState.value.copy(loading = false, message = "首张照片无法预览，批量处理时将逐张检查。")
            }
        }
    }
    fun savePreset(p: WatermarkPreset, done: () -> Unit) { try { presetsRepository.save(p); presetList.value = presetsRepository.list(); done(); messages.value = "预设已保存。" } catch (e: Exception) { messages.value = e.message ?: "预设保存失败。" } }
    fun deletePreset(p: WatermarkPreset) { try { presetsRepository.delete(p.id); presetList.value = presetsRepository.list() } catch (e: Exception) { messages.value = "删除失败，请重试。" } }
    /**
     * Only sets a flag: the photo in progress still finishes, and the loop breaks before starting
     * the next one.
     */
    fun stop() { if (mutableState.value.busy) mutableState.value = mutableState.value.copy(stopping = true) }
    fun start(template: PhotoExportRequest) {
        val uris = mutableState.value.uris
        if (mutableState.value.busy || mutableState.value.loading || uris.isEmpty()) return
        // stopping is reset so that a stop left over from an earlier run does not end this one at
        // once.
        mutableState.value = mutableState.value.copy(busy = true, stopping = false, progress = 0, results = emptyList(), done = false)
        viewModelScope.launch {
            try {
                for ((index, uri) in uris.withIndex()) {
                    if (mutableState.value.stopping) break
                    // Progress is 1-based, so it reads 3 while the third photo is processed.
                    mutableState.value = mutableState.value.copy(progress = index + 1)
                    val result = withContext(Dispatchers.IO) {
                        // These are declared outside the try so that finally can clean up whatever
                        // was created before a failure.
                        var source: ImportedPhoto? = null; var exported: ExportedPhoto? = null
                        try {
                            source = repository.import(getApplication<Application>().contentResolver, uri); exported = exporter.render(template.copy(photo = source))
                            BatchResult(source.name, exporter.saveToAlbum(exported))
                        } catch (error: CancellationException) { throw error
                        } catch (error: OutOfMemoryError) {
                            // If the import itself failed there is no name yet, so the label uses
                            // the 1-based index.
                            BatchResult(source?.name ?: "照片 ${index + 1}", error = "内存不足，请选择较小照片")
                        } catch (error: Exception) {
                            BatchResult(source?.name ?: "照片 ${index + 1}", error = error.message ?: "处理失败")
                        } finally { exported?.file?.delete(); source?.file?.delete(); source?.preview?.recycle() }
                    }
                    mutableState.value = mutableState.value.copy(results = mutableState.value.results + result)
                }
            } finally { mutableState.value = mutableState.value.copy(busy = false, done = true) }
        }
    }
}
