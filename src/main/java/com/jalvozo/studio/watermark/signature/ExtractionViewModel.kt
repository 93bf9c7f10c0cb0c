/*
 * Holds a signature-extraction screen's state in a StateFlow and moves it through three
 * asynchronous steps: importing a photo, rerunning extraction when settings change, and writing
 * the result as a PNG. importPhoto loads a preview, detects its background, resets the state and
 * then calls update, so extraction follows each successful import. update, importPhoto and clear
 * share the generation counter and the processing job, and an extraction publishes only if its
 * captured generation is still current. Failures become messages in state. Cancellation is
 * rethrown.
 */
package com.jalvozo.studio.watermark.signature

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvozo.studio.watermark.photo.PhotoRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExtractionViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(ExtractionState())
    val state: StateFlow<ExtractionState> = mutable.asStateFlow()
    /**
     * The latest extraction job. It is cancelled before a new run starts and in clear.
     */
    private var processing: Job? = null
    // Bumped whenever a new extraction starts so stale results are dropped.
    private var generation = 0

    fun consumeMessage() { mutable.value = mutable.value.copy(message = null) }

    fun importPhoto(uri: Uri, smart: Boolean = false, onReady: () -> Unit) {
        // The loading flag stops a second import from starting while one is running.
        if (mutable.value.loading) return
        mutable.value = mutable.value.copy(loading = true)
        viewModelScope.launch {
            try {
                val imported = withContext(Dispatchers.IO) {
                    PhotoRepository(File(getApplication<Application>().cacheDir, "signature-extraction")).import(getApplication<Application>().contentResolver, uri)
                }
                // Only the in-memory preview and the dimensions are used afterwards, so the
                // imported file is deleted right away.
                imported.file.delete()
                // Cancelling and bumping the generation means a run for the previous photo cannot
                // publish over the new one, even if it finishes.
                processing?.cancel()
                generation += 1
                val background = withContext(Dispatchers.Default) { SignatureExtractor.detectBackground(imported.preview) }
                // Smart mode starts from a higher cutoff (240 instead of 210) and turns on colour
                // keying.
                val defaultThreshold = if (smart) 240f else 210f
                val settings = ExtractionSettings(cutoff = defaultThreshold, colorKey = smart)
                mutable.value = ExtractionState(
                    source = imported.preview,
                    background = background,
                    reducedSource = max(imported.width, imported.height) > PhotoRepository.PREVIEW_EDGE
                )
                onReady()
                update(settings)
            } catch (error: CancellationException) {
                throw error
            } catch (_: OutOfMemoryError) {
                mutable.value = mutable.value.copy(loading = false, message = "图片过大，请选择较小的签名图片。 ")
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(loading = false, message = error.message ?: "读取签名照片失败。")
            }
        }
    }

    fun update(settings: ExtractionSettings) {
        // Does nothing until a photo has been imported.
        val source = mutable.value.source ?: return
        processing?.cancel()
        val request = ++generation
        // The old result and error are cleared at once, so a stale preview is not shown while the
        // new run is pending.
        mutable.value = mutable.value.copy(settings = settings, result = null, processing = true, error = null)
        processing = viewModelScope.launch {
            // Works as a debounce: each call cancels the previous job, so rapid slider changes
            // within 150 ms extract only the last settings.
            delay(150L)
            try {
                val result = withContext(Dispatchers.Default) { SignatureExtractor.extract(source, settings) }
                // A run whose generation is no longer current drops its result.
                if (request == generation) mutable.value = mutable.value.copy(result = result, processing = false)
            } catch (error: CancellationException) {
                throw error
            } catch (_: OutOfMemoryError) {
                if (request == generation) mutable.value = mutable.value.copy(processing = false, error = "图片处理内存不足，请缩小图片后重试。 ")
            } catch (_: Exception) {
                if (request == generation) mutable.value = mutable.value.copy(processing = false, error = "提取失败，请调整选区或重新选图。")
            }
        }
    }

    fun exportPng(uri: Uri) {
        val current = mutable.value
        val result = current.result
        // Export is refused while there is no result, while an extraction is pending, or while
        // another export is running.
        if (result == null || current.processing || current.exporting) {
            mutable.value = current.copy(message = "请等待有效的透明签名预览后再导出。 ")
            return
        }
        mutable.value = current.copy(exporting = true)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Encoding into memory first means the target is never opened if PNG
                    // compression fails.
                    val bytes = ByteArrayOutputStream().use {
                        if (!result.compress(Bitmap.CompressFormat.PNG, 100, it)) error("PNG 编码失败。")
                        it.toByteArray()
                    }
                    val stream = getApplication<Application>().contentResolver.openOutputStream(uri, "w")
                        ?: throw IllegalArgumentException("无法写入目标文件。")
                    stream.use { output ->
                        output.write(bytes); output.flush()
                    }
                }
                mutable.value = mutable.value.copy(message = "透明 PNG 已导出。")
            } catch (error: CancellationException) {
                throw error
            } catch (_: OutOfMemoryError) {
                mutable.value = mutable.value.copy(message = "导出内存不足，请缩小图片后重试。 ")
            } catch (_: Exception) {
                mutable.value = mutable.value.copy(message = "PNG 导出失败，请重新选择保存位置。 ")
            } finally {
                // Runs on success, failure and cancellation, so exporting cannot stay stuck at
                // true.
                mutable.value = mutable.value.copy(exporting = false)
            }
        }
    }

    fun clear() {
        // Bumping the generation as well as cancelling keeps a run that is already finishing from
        // publishing into the cleared state.
        generation += 1
        processing?.cancel()
        mutable.value = ExtractionState()
    }
}
