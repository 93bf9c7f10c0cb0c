/*
 * Records one batch item's outcome by name; saved and error both default to null.
 */
package com.jalvozo.studio.watermark.photo

data class BatchResult(val name: String, val saved: SavedPhoto? = null, val error: String? = null)
