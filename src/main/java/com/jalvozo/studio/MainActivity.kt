/*
 * Starts the app. It turns on edge-to-edge drawing and sets the Compose content to
 * JalvozoStudioApp inside JalvozoStudioTheme, handing it the four view models.
 */
package com.jalvozo.studio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.jalvozo.studio.watermark.photo.BatchStudioViewModel
import com.jalvozo.studio.watermark.photo.PhotoViewModel
import com.jalvozo.studio.watermark.signature.ExtractionViewModel
import com.jalvozo.studio.watermark.signature.SignatureViewModel
import com.jalvozo.studio.watermark.ui.theme.JalvozoStudioTheme

class MainActivity : ComponentActivity() {
    /**
     * viewModels() ties each model to this activity, so each one outlives configuration changes
     * and every recomposition shares the same instance.
     */
    val signatures: SignatureViewModel by viewModels()
    val photos: PhotoViewModel by viewModels()
    val extraction: ExtractionViewModel by viewModels()
    val batch: BatchStudioViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { JalvozoStudioTheme { JalvozoStudioApp(signatures, photos, extraction, batch) } }
    }
}
