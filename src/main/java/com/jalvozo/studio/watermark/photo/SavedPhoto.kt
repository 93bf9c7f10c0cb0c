/*
 * Describes a written photo: its location, name, pixel size and format.
 */
package com.jalvozo.studio.watermark.photo

import android.net.Uri

data class SavedPhoto(val uri: Uri, val name: String, val width: Int, val height: Int, val format: PhotoFormat)
