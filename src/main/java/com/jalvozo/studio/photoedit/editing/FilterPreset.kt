/*
 * Bundles a preset's id, name and settings with a built-in flag.
 */
package com.jalvozo.studio.photoedit.editing

data class FilterPreset(
    val id: String,
    val name: String,
    val settings: EditSettings,
    val builtIn: Boolean
)
