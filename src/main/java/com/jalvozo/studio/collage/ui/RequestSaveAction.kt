package com.jalvozo.studio.collage.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.jalvozo.studio.collage.export.CollageExporter
import com.jalvozo.studio.collage.model.CollageRatio
import com.jalvozo.studio.collage.model.CollageStyle
import com.jalvozo.studio.collage.model.CollageTemplate
import com.jalvozo.studio.collage.model.PhotoTransform
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles everything a save needs into a no-argument callback, and invoking it passes every field
 * to requestSave. The MutableState and SnapshotStateMap fields are the caller's own holders, so
 * any writes made through them are seen by the caller.
 */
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
