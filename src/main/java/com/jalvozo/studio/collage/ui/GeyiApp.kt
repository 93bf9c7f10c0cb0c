/*
 * Runs a two-screen photo collage flow, Home and Editor, and holds the chosen photo URIs and the
 * current screen in saveable state. Both screens read that shared state, and each one changes it
 * only through the callbacks built here. Photos come from the system multi-image picker. The
 * Editor can replace one photo, clear the selection and pick again, or return to Home. A back
 * press leaves the Editor for Home, or calls onExit from any other screen.
 */
package com.jalvozo.studio.collage.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalvozo.studio.ui.StudioBackground
import com.jalvozo.studio.ui.StudioToolbar

/**
 * The same cap is passed to the picker contract and applied again when results are stored. For
 * example, a 12-item result keeps only its first 9.
 */
private const val MaxPhotoCount = 9

@Composable
fun GeyiApp(
    onExit: () -> Unit = {},
    onSign: (Uri) -> Unit = {}
) {
    // URIs are kept as strings, so every write converts with toString and callers match photos by
    // list index.
    var selectedPhotoUris by rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    var currentScreen by rememberSaveable { mutableStateOf(GeyiScreen.Home) }
    val snackbarHostState = remember { SnackbarHostState() }

    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MaxPhotoCount)
    ) { uris ->
        if (uris.isNotEmpty()) {
            // Duplicates are dropped before capping, so [a, b, a] is stored as [a, b]. A non-empty
            // pick replaces the whole selection rather than adding to it. An empty result, as from
            // a cancelled picker, leaves the selection and screen as they were.
            selectedPhotoUris = uris.distinct().take(MaxPhotoCount).map { it.toString() }
            currentScreen = GeyiScreen.Home
        }
    }

    // The lambda is rebuilt only when the launcher changes, and it asks the picker for images
    // only.
    val openPhotoPicker = remember(photoPicker) {
        {
            photoPicker.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }
    }

    // The lambda is keyed on the screen and onExit, so BackHandler always gets one that matches
    // the latest screen.
    val handleBack = remember(currentScreen, onExit) {
        {
            if (currentScreen == GeyiScreen.Editor) {
                currentScreen = GeyiScreen.Home
            } else {
                onExit()
            }
        }
    }

    // While this composable is shown, the system back press goes to handleBack instead of the
    // default activity handling.
    BackHandler(onBack = handleBack)

    Box(modifier = Modifier.fillMaxSize()) {
        StudioBackground()

        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = Color.Transparent
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Only Home shows the toolbar. Its back action calls onExit directly, skipping
                // handleBack.
                if (currentScreen == GeyiScreen.Home) {
                    StudioToolbar(
                        title = "拼图",
                        onBack = onExit
                    )
                }

                when (currentScreen) {
                    // The zero padding works because the Column already applies the Scaffold's
                    // inner padding. onRemove filters by position, so removing index 1 from [a, b,
                    // c] gives [a, c], and an index outside the list changes nothing.
                    GeyiScreen.Home -> HomeScreen(
                        innerPadding = PaddingValues(0.dp),
                        photoUris = selectedPhotoUris,
                        onStart = openPhotoPicker,
                        onRemove = remember(selectedPhotoUris) {
                            { index: Int ->
                                selectedPhotoUris = selectedPhotoUris.filterIndexed { i, _ -> i != index }
                            }
                        },
                        onContinue = remember(currentScreen) {
                            { currentScreen = GeyiScreen.Editor }
                        },
                        showBrandMark = true
                    )

                    GeyiScreen.Editor -> EditorScreen(
                        contentPadding = PaddingValues(0.dp),
                        selectedPhotoUris = selectedPhotoUris,
                        snackbarHostState = snackbarHostState,
                        onUpdatePhotoUri = remember(selectedPhotoUris) {
                            { index: Int, uri: Uri ->
                                if (index in selectedPhotoUris.indices) {
                                    // A new list is built rather than edited in place, so the
                                    // state gets a new value. Replacing index 2 of [a, b, c] with
                                    // d gives [a, b, d].
                                    val mutable = selectedPhotoUris.toMutableList()
                                    mutable[index] = uri.toString()
                                    selectedPhotoUris = mutable
                                }
                            }
                        },
                        onSign = onSign,
                        // Clears the selection and starts picking photos again
                        onBack = remember(selectedPhotoUris, currentScreen, openPhotoPicker) {
                            {
                                // State is reset before the picker opens. If that pick is
                                // cancelled, the empty result is ignored and Home stays with no
                                // photos.
                                selectedPhotoUris = emptyList()
                                currentScreen = GeyiScreen.Home
                                openPhotoPicker()
                            }
                        },
                        onBackToHome = remember(currentScreen) {
                            { currentScreen = GeyiScreen.Home }
                        }
                    )
                }
            }
        }
    }
}
