/*
 * Pairs a photo's content location with its format for sharing.
 */
package com.jalvozo.studio.watermark.photo

import android.net.Uri

data class SharePhoto(val uri: Uri, val format: PhotoFormat)
