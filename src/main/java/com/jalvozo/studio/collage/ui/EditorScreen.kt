package com.jalvozo.studio.collage.ui

import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

// Placeholder until the collage editor is written.
@Composable
fun EditorScreen(
    contentPadding: PaddingValues,
    selectedPhotoUris: List<String>,
    snackbarHostState: SnackbarHostState,
    onUpdatePhotoUri: (Int, Uri) -> Unit,
    onSign: (Uri) -> Unit,
    onBack: () -> Unit,
    onBackToHome: () -> Unit,
) = Unit
