/*
 * Keeps a single immutable SignatureState in a StateFlow and replaces it through copy on every
 * change, so the UI only observes it. Drawing calls grow the last stroke and keep undo and redo
 * stacks. Handwritten, imported or extracted bitmaps become a pending signature, which savePending
 * writes to the repository before reloading the list and selecting the result. Slow work runs
 * through operation, which sets busy before launching and clears it afterwards, and most entry
 * points return early while busy so one such job runs at a time.
 */
package com.jalvozo.studio.watermark.signature

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 管理签名库、导入、手写草稿和已选签名的状态。 */
class SignatureViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Signatures are stored in a "signatures" folder under the app's private files directory.
     */
    private val repository = SignatureRepository(File(application.filesDir, "signatures"))
    private val mutable = MutableStateFlow(SignatureState())
    val state: StateFlow<SignatureState> = mutable.asStateFlow()

    init {
        reload()
    }

    fun reload() {
        // Runs once at construction and again on request; it calls BundledSignatures.ensureAdded
        // before listing, so the list it reads includes whatever that call adds.
        viewModelScope.launch {
            try {
                val assets = withContext(Dispatchers.IO) {
                    BundledSignatures.ensureAdded(getApplication(), repository)
                    repository.list()
                }
                mutable.value = mutable.value.copy(
                    assets = assets,
                    loaded = true,
                    loadFailed = false,
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cleared scope stops the coroutine instead of being
                // reported as a read failure.
                throw error
            } catch (error: Exception) {
                // loaded is set even on failure, so the UI stops waiting and can offer a retry
                // through loadFailed.
                mutable.value = mutable.value.copy(
                    loaded = true,
                    loadFailed = true,
                    message = "读取签名库失败，请重试。",
                )
            }
        }
    }

    fun consumeMessage() {
        mutable.value = mutable.value.copy(message = null)
    }

    fun setPenWidth(width: Float) {
        // Width is clamped, so 30 becomes 24 and 1 becomes 3.
        mutable.value = mutable.value.copy(penWidth = width.coerceIn(3f, 24f))
    }

    fun beginStroke(point: InkPoint) {
        val state = mutable.value
        if (state.busy) return
        // The new stroke captures the current pen width, so later width changes leave it as drawn,
        // and any new stroke empties the redo stack.
        mutable.value = state.copy(
            strokes = state.strokes + InkStroke(points = listOf(point), width = state.penWidth),
            redo = emptyList(),
        )
    }

    fun appendPoint(point: InkPoint) {
        val state = mutable.value
        // With no stroke begun, points are ignored.
        val index = state.strokes.lastIndex.takeIf { it >= 0 } ?: return
        if (state.busy) return
        val stroke = state.strokes[index]
        // Each stroke is capped at 12,000 points; further points are dropped.
        if (stroke.points.size >= 12_000) return
        val previous = stroke.points.last()
        // Points closer than 0.6 to the last one are skipped, for example (10, 10) then (10.3,
        // 10.4) gives a distance of 0.5 and is not stored.
        if (hypot(point.x - previous.x, point.y - previous.y) < 0.6f) return
        mutable.value = state.copy(
            strokes = state.strokes.dropLast(1) +
                stroke.copy(points = stroke.points + point),
        )
    }

    /** Points are stored as they arrive, so ending a stroke leaves nothing more to keep. */
    fun finishStroke() = Unit

    fun undo() {
        val state = mutable.value
        if (state.busy || state.strokes.isEmpty()) return
        // Undo moves the last stroke onto the redo stack, and redo takes it back from the end, so
        // they reverse each other in order.
        mutable.value = state.copy(
            strokes = state.strokes.dropLast(1),
            redo = state.redo + state.strokes.last(),
        )
    }

    fun redo() {
        val state = mutable.value
        if (state.busy || state.redo.isEmpty()) return
        mutable.value = state.copy(
            strokes = state.strokes + state.redo.last(),
            redo = state.redo.dropLast(1),
        )
    }

    fun clearDraft() {
        // Unlike the drawing calls, clearing does not check busy.
        mutable.value = mutable.value.copy(strokes = emptyList(), redo = emptyList())
    }

    fun prepareHandwritten() {
        if (mutable.value.busy) return
        // An empty draft returns from the method; the stroke list is read here, so strokes added
        // during rendering are not in the bitmap.
        val strokes = mutable.value.strokes.ifEmpty { return }
        operation {
            // Rendering runs on the Default dispatcher, off the main thread.
            val bitmap = withContext(Dispatchers.Default) { InkRenderer.export(strokes) }
            mutable.value = mutable.value.copy(
                pending = ImportedSignature(bitmap, hasTransparency = true, wasResized = false),
                pendingOrigin = "手写",
            )
        }
    }

    fun importPng(uri: Uri) {
        if (mutable.value.busy) return
        operation {
            val imported = withContext(Dispatchers.IO) {
                SignatureRepository.importPng(getApplication<Application>().contentResolver, uri)
            }
            mutable.value = mutable.value.copy(pending = imported, pendingOrigin = "导入")
        }
    }

    /** 放弃尚未保存的临时签名；正在处理时不做改动。 */
    fun dismissPending() {
        if (!mutable.value.busy) {
            mutable.value = mutable.value.copy(pending = null)
        }
    }

    fun prepareExtracted(bitmap: Bitmap, wasResized: Boolean) {
        if (mutable.value.busy) return
        mutable.value = mutable.value.copy(
            pending = ImportedSignature(bitmap, hasTransparency = true, wasResized = wasResized),
            pendingOrigin = "提取",
        )
    }

    fun savePending(name: String, onSaved: () -> Unit) {
        if (mutable.value.busy) return
        // Without a pending signature there is nothing to save.
        val imported = mutable.value.pending ?: return
        operation {
            val asset = withContext(Dispatchers.IO) { repository.save(name, imported.bitmap) }
            val assets = withContext(Dispatchers.IO) { repository.list() }
            // State is read again after the suspensions so changes made meanwhile are kept; the
            // draft is cleared only when the pending image came from handwriting.
            val current = mutable.value
            mutable.value = current.copy(
                assets = assets,
                message = "签名已保存。",
                selected = asset,
                selectedBitmap = imported.bitmap,
                strokes = if (current.pendingOrigin == "手写") emptyList() else current.strokes,
                redo = if (current.pendingOrigin == "手写") emptyList() else current.redo,
                pending = null,
            )
            // Reached only after a successful save; on an exception operation shows the message
            // and the pending signature stays.
            onSaved()
        }
    }

    fun select(asset: SignatureAsset, onSelected: () -> Unit) {
        if (mutable.value.busy) return
        operation {
            val bitmap = withContext(Dispatchers.IO) { repository.bitmap(asset.id) }
            // The full bitmap is loaded here, unlike thumbnail, which limits the edge to 512.
            mutable.value = mutable.value.copy(selected = asset, selectedBitmap = bitmap)
            onSelected()
        }
    }

    fun useDemo() {
        // Clearing both fields drops the chosen signature from the selection.
        mutable.value = mutable.value.copy(selected = null, selectedBitmap = null)
    }

    fun rename(asset: SignatureAsset, name: String, onDone: () -> Unit) {
        operation {
            withContext(Dispatchers.IO) { repository.rename(asset.id, name) }
            val assets = withContext(Dispatchers.IO) { repository.list() }
            val current = mutable.value
            mutable.value = current.copy(
                assets = assets,
                selected = if (current.selected?.id == asset.id) {
                    // The selected copy gets the trimmed name directly rather than being looked up
                    // in the reloaded list.
                    asset.copy(name = name.trim())
                } else current.selected,
            )
            onDone()
        }
    }

    fun delete(asset: SignatureAsset, onDone: () -> Unit) {
        operation {
            withContext(Dispatchers.IO) { repository.delete(asset.id) }
            val assets = withContext(Dispatchers.IO) { repository.list() }
            // selected and selectedBitmap are left as they are, so the bitmap already in memory
            // keeps working after deletion.
            mutable.value = mutable.value.copy(
                assets = assets,
                message = "签名已删除，本次编辑预览仍可使用。",
            )
            onDone()
        }
    }

    /** 按 512 尺寸读取缩略预览，读取失败时返回 null；选中签名时仍加载完整位图。 */
    suspend fun thumbnail(id: String): Bitmap? = withContext(Dispatchers.IO) {
        // Any failure while reading becomes null.
        runCatching { repository.bitmap(id, maximumEdge = 512) }.getOrNull()
    }

    private fun operation(block: suspend () -> Unit) {
        if (mutable.value.busy) return
        // busy is set before the coroutine starts, so a second call made at once finds it set and
        // returns.
        mutable.value = mutable.value.copy(busy = true)
        viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(
                    message = error.message ?: "操作失败，请重试。",
                )
            } finally {
                // busy is cleared in finally, so failures and cancellation also release it.
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }
}
