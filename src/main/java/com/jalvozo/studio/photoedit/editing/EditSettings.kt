/*
 * Maps each Adjustment to its EditSettings field, both to read it and to copy the settings with
 * one field changed after clamping to that adjustment's range. It also picks a preset name that no
 * existing name matches, ignoring case.
 */
package com.jalvozo.studio.photoedit.editing

import java.util.Locale

/**
 * The when has no else, so it lists every Adjustment; a new one needs a branch here and in
 * withValue.
 */
fun EditSettings.valueFor(adjustment: Adjustment): Int = when (adjustment) {
    Adjustment.Exposure -> exposure
    Adjustment.Brightness -> brightness
    Adjustment.Contrast -> contrast
    Adjustment.Highlights -> highlights
    Adjustment.Shadows -> shadows
    Adjustment.Saturation -> saturation
    Adjustment.Warmth -> warmth
    Adjustment.Tint -> tint
    Adjustment.Fade -> fade
    Adjustment.Sharpness -> sharpness
    Adjustment.Grain -> grain
    Adjustment.Vignette -> vignette
}

// Changing any single adjustment marks the settings as a custom preset.
fun EditSettings.withValue(adjustment: Adjustment, value: Int): EditSettings {
    // Out-of-range input is clamped, not rejected: with a maximum of 100, a value of 150 stores
    // 100.
    val clamped = value.coerceIn(adjustment.minimum, adjustment.maximum)
    return when (adjustment) {
        Adjustment.Exposure -> copy(exposure = clamped, presetId = "custom")
        Adjustment.Brightness -> copy(brightness = clamped, presetId = "custom")
        Adjustment.Contrast -> copy(contrast = clamped, presetId = "custom")
        Adjustment.Highlights -> copy(highlights = clamped, presetId = "custom")
        Adjustment.Shadows -> copy(shadows = clamped, presetId = "custom")
        Adjustment.Saturation -> copy(saturation = clamped, presetId = "custom")
        Adjustment.Warmth -> copy(warmth = clamped, presetId = "custom")
        Adjustment.Tint -> copy(tint = clamped, presetId = "custom")
        Adjustment.Fade -> copy(fade = clamped, presetId = "custom")
        Adjustment.Sharpness -> copy(sharpness = clamped, presetId = "custom")
        Adjustment.Grain -> copy(grain = clamped, presetId = "custom")
        Adjustment.Vignette -> copy(vignette = clamped, presetId = "custom")
    }
}

/**
 * Returns base when no name matches it. Otherwise it appends the first free number from 2, so with
 * "Warm" and "warm 2" taken the result is "Warm 3".
 */
fun uniquePresetName(base: String, existingNames: Collection<String>): String {
    if (existingNames.none { it.equals(base, ignoreCase = true) }) return base
    var number = 2
    while (true) {
        val candidate = "$base $number"
        if (existingNames.none { it.equals(candidate, ignoreCase = true) }) {
            // Locale.ROOT keeps the digits the same whatever the device locale.
            return String.format(Locale.ROOT, "%s %d", base, number)
        }
        number++
    }
}
