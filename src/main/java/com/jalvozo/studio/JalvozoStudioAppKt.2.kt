package com.jalvozo.studio

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import com.jalvozo.studio.collage.ui.GeyiApp
import com.jalvozo.studio.creative.CreativeEditScreen
import com.jalvozo.studio.palette.ColorCardScreen
import com.jalvozo.studio.watermark.photo.BatchStudioViewModel
import com.jalvozo.studio.watermark.photo.PhotoViewModel
import com.jalvozo.studio.watermark.signature.ExtractionViewModel
import com.jalvozo.studio.watermark.signature.SignatureViewModel
import com.jalvozo.studio.watermark.ui.StudioApp

// Picks which screen to show for the current route and wires its callbacks.
@Composable
private fun pageContent(
    page: String,
    route: MutableState<String>,
    homeRefresh: MutableIntState,
    signatures: SignatureViewModel,
    signatureInput: MutableState<String?>,
    photos: PhotoViewModel,
    extraction: ExtractionViewModel,
    batch: BatchStudioViewModel,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photoUri: MutableState<String?>,
    editSession: MutableIntState,
) {
    // Returns to the home screen and forces it to rebuild.
    fun goHome() {
        route.value = "home"
        // This bump changes the key around StudioHome, so the home screen is rebuilt with fresh
        // remembered state rather than reused.
        homeRefresh.intValue++
    }

    // Hands an image over to the signature screen.
    fun signWith(uri: Uri) {
        // The URI is kept as a string until StudioApp reports it consumed and it is cleared, so
        // each image is handed over once.
        signatureInput.value = uri.toString()
        route.value = "signature"
    }

    // Any unrecognised route, including "home", falls through to the home screen; "edit" with no
    // photo URI shows nothing.
    when (page) {
        "collage" -> GeyiApp(::goHome, signatureInput = ::signWith)
        "signature" -> StudioApp(
            signatures = signatures, photos = photos, extraction = extraction, batch = batch, onBack = ::goHome,
            pendingUri = signatureInput.value, onPendingConsumed = { signatureInput.value = null },
        )
        "palette" -> ColorCardScreen(onBack = ::goHome, signatures = signatures)
        "works" -> RecentWorksScreen(onBack = ::goHome, onSign = ::signWith)
        "edit" -> photoUri.value?.let {
            // Keying on editSession drops the editor's remembered state whenever the counter
            // changes, so a new session starts fresh even when the URI is the same.
            key(editSession.intValue) {
                CreativeEditScreen(
                    uriString = it,
                    onBack = ::goHome,
                    onSubmitSwipe = ::signWith,
                )
            }
        }
        "about" -> AboutScreen(onBack = ::goHome)
        else -> key(homeRefresh.intValue) {
            StudioHome(
                onPickPhoto = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onOpenGeyi = { route.value = "collage" },
                onOpenSignature = { route.value = "signature" },
                onOpenPalette = { route.value = "palette" },
                onOpenWorks = { route.value = "works" },
                onOpenAbout = { route.value = "about" },
            )
        }
    }
}
