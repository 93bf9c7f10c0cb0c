/*
 * Describes a written export file with its pixel size and chosen format.
 */
package com.jalvozo.studio.watermark.photo

import java.io.File

data class ExportedPhoto(val file: File, val width: Int, val height: Int, val format: PhotoFormat)
