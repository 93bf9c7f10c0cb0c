package com.jalvozo.studio

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.jalvozo.studio.watermark.photo.BatchStudioViewModel
import com.jalvozo.studio.watermark.photo.PhotoViewModel
import com.jalvozo.studio.watermark.signature.ExtractionViewModel
import com.jalvozo.studio.watermark.signature.SignatureViewModel
import kotlin.ranges.coerceIn

@Composable
fun JalvozoStudioApp(
    signatures: SignatureViewModel,
    photos: PhotoViewModel,
    extraction: ExtractionViewModel,
    batch: BatchStudioViewModel,
) {
    val routeState = rememberSaveable { mutableStateOf("home") }
    var route by routeState
    val photoUriState = rememberSaveable { mutableStateOf<String?>(null) }
    var photoUri by photoUriState
    val editSessionState = rememberSaveable { mutableIntStateOf(0) }
    var editSession by editSessionState
    val signatureInput = rememberSaveable { mutableStateOf<String?>(null) }
    val homeRefresh = rememberSaveable { mutableIntStateOf(0) }
    val holder = rememberSaveableStateHolder()

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // The session counter rises on every pick, even of the same URI, so each pick gives
            // the edit screen a new value.
            photoUri = uri.toString(); editSession++; route = "edit"
        }
    }
    // On home this handler is disabled, so the system handles back there.
    BackHandler(enabled = route != "home") { route = "home" }
    var opened by rememberSaveable { mutableStateOf(false) }
    // After recreation with the opening already done, this starts at 1 so the intro is not
    // replayed.
    val opening = remember { Animatable(if (opened) 1f else 0f) }

    LaunchedEffect(Unit) {
        // opened is set only after the full animation, so a recreation mid-animation replays it
        // from 0.
        if (!opened) { opening.animateTo(1f, tween(1000, easing = FastOutSlowInEasing)); opened = true }
    }
    Box(Modifier.fillMaxSize()) {
        // The screens fade in once the opening animation is past its first quarter.
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = ((opening.value - 0.25f) / 0.75f).coerceIn(0f, 1f) }) {
            // Going back to home reverses the slide direction. On a 1080 px width, a forward
            // screen enters from +90 px and a screen returning home enters from -67 px.
            AnimatedContent(
                route,
                transitionSpec = {
                    val back = targetState == "home"
                    fadeIn(tween(260, delayMillis = 60), initialAlpha = 0f) + slideInHorizontally(tween(340, easing = FastOutSlowInEasing)) { if (back) -it / 16 else it / 12 } togetherWith
                            fadeOut(tween(160), targetAlpha = 0f) + slideOutHorizontally(tween(280)) { if (back) it / 12 else -it / 16 }
                },
                label = "studio navigation",
            ) { target ->
                JalvozoStudioAppContent(
                    holder = holder,
                    route = routeState,
                    homeRefresh = homeRefresh,
                    signatures = signatures,
                    signatureInput = signatureInput,
                    photos = photos,
                    extraction = extraction,
                    batch = batch,
                    picker = picker,
                    photoUri = photoUriState,
                    editSession = editSessionState,
                    scope = this,
                    target = target,
                )
            }
        }
        // The mark is drawn only until the opening finishes, and the screens are already fading in
        // beneath it.
        if (!opened) OpeningMark(opening.value)
    }
}
