/*
 * Saves the collage as a PNG from the screen's current state. RequestSaveAction bundles the inputs
 * so the save can be passed as a plain callback. requestSave checks the permission, captures the
 * settings in an export request and runs saveCollage off the main thread. The shared states
 * saving, saveProgress and savedUri tell the screen whether a save is running, how far it has got
 * and where the file went; saving also blocks a second save until the first ends.
 */
package com.jalvozo.studio.collage.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.ContextCompat
import com.jalvozo.studio.collage.export.CollageExporter
import com.jalvozo.studio.collage.model.CollageRatio
import com.jalvozo.studio.collage.model.CollageStyle
import com.jalvozo.studio.collage.model.CollageTemplate
import com.jalvozo.studio.collage.model.PhotoTransform
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RequestSaveAction(
    private val context: Context,
    private val storagePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val photoUris: List<String>,
    private val selectedRatio: CollageRatio,
    private val selectedTemplate: CollageTemplate,
    private val collageStyle: CollageStyle,
    private val coroutineScope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val photoTransforms: SnapshotStateMap<Int, PhotoTransform>,
    private val savedUri: MutableState<Uri?>,
    private val saveProgress: MutableState<SaveProgress?>,
    private val snackbarHostState: SnackbarHostState,
    private val saveCollage: (Context, String, CollageExporter.Request, (Float, String) -> Unit) -> Uri
) : () -> Unit {
    override fun invoke() {
        requestSave(
            context,
            storagePermission,
            photoUris,
            selectedRatio,
            selectedTemplate,
            collageStyle,
            coroutineScope,
            saving,
            photoTransforms,
            savedUri,
            saveProgress,
            snackbarHostState,
            saveCollage
        )
    }
}

/**
 * Below API 29 the album write needs WRITE_EXTERNAL_STORAGE: without it the permission is asked for
 * and nothing is saved (the launcher's callback saves again once it is granted). Otherwise the
 * current settings are saved through saveCollage on the IO dispatcher; a failure shows its message
 * in the snackbar.
 */
internal fun requestSave(
    context: Context,
    storagePermission: ManagedActivityResultLauncher<String, Boolean>,
    photoUris: List<String>,
    selectedRatio: CollageRatio,
    selectedTemplate: CollageTemplate,
    collageStyle: CollageStyle,
    coroutineScope: CoroutineScope,
    saving: MutableState<Boolean>,
    photoTransforms: SnapshotStateMap<Int, PhotoTransform>,
    savedUri: MutableState<Uri?>,
    saveProgress: MutableState<SaveProgress?>,
    snackbarHostState: SnackbarHostState,
    saveCollage: (Context, String, CollageExporter.Request, (Float, String) -> Unit) -> Uri
) {
    // Stops a second tap from starting a parallel save; the flag is cleared only when the launched
    // job finishes.
    if (saving.value) return
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    ) {
        storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return
    }
    // The request is built now, so edits made while it saves do not reach the file.
    val request = CollageExporter.Request(
        photoUris = photoUris.map(Uri::parse),
        ratio = selectedRatio,
        template = selectedTemplate,
        transforms = photoUris.indices.map { photoTransforms[it] ?: PhotoTransform() },
        style = collageStyle
    )
    // State is set before the launch so the screen shows progress at once and any earlier saved
    // link is cleared; progress starts at 0 with a preparing message.
    saving.value = true
    savedUri.value = null
    saveProgress.value = SaveProgress(0f, "正在准备保存")
    coroutineScope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) {
                // A random UUID in the name keeps repeated saves from overwriting each other; the
                // progress callback writes snapshot state from the IO thread.
                saveCollage(context, "Jalvozo_Collage_${UUID.randomUUID()}.png", request) { fraction, message ->
                    saveProgress.value = SaveProgress(fraction, message)
                }
            }
        }
        // Both outcomes reset the flags here, including a cancellation caught by runCatching, so
        // the save button is not left locked.
        saving.value = false
        saveProgress.value = null
        // CancellationException is rethrown so the coroutine still ends as cancelled instead of
        // showing a snackbar; any other error shows its message, or a fixed fallback text when it
        // has none.
        result.onSuccess { savedUri.value = it }.onFailure { error ->
            if (error is CancellationException) throw error
            snackbarHostState.showSnackbar(error.message ?: "保存失败")
        }
    }
}
