package com.jalvozo.studio

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.jalvozo.studio.watermark.photo.BatchStudioViewModel
import com.jalvozo.studio.watermark.photo.PhotoViewModel
import com.jalvozo.studio.watermark.signature.ExtractionViewModel
import com.jalvozo.studio.watermark.signature.SignatureViewModel

/** Goes back to the home page and bumps the refresh counter so the home screen reloads. */
private fun leaveFeature(route: MutableState<String>, homeRefresh: MutableIntState) {
    route.value = "home"
    // A new counter value is what signals the reload, so the home screen refreshes even when the
    // route was already "home".
    homeRefresh.intValue = homeRefresh.intValue + 1
}

/** Hands the picked image to the signature page and opens it. */
private fun sign(signatureInput: MutableState<String>, route: MutableState<String>, uri: Uri) {
    // The image is stored as the URI's string form, which the signature page reads from this
    // state.
    signatureInput.value = uri.toString()
    route.value = "signature"
}

@Composable
private fun AnimatedContentScope.animatedPage(
    page: String,
    holder: SaveableStateHolder,
    route: MutableState<String>,
    homeRefresh: MutableIntState,
    signatures: SignatureViewModel,
    signatureInput: MutableState<String>,
    photos: PhotoViewModel,
    extraction: ExtractionViewModel,
    batch: BatchStudioViewModel,
    picker: ManagedActivityResultLauncher<*, *>,
    photoUri: MutableState<String>,
    editSession: MutableIntState,
) {
    // Each page keeps its own saved state, keyed by the page name.
    holder.SaveableStateProvider(page) {
        // State that pageBody keeps with rememberSaveable is held under this page's key, so
        // returning to a page restores it.
        pageBody(
            page,
            route,
            homeRefresh,
            signatures,
            signatureInput,
            photos,
            extraction,
            batch,
            picker,
            photoUri,
            editSession,
        )
    }
}
