/*
 * Holds an RGB colour and sample count; light means weighted luminance reaches 127.5.
 */
package com.jalvozo.studio.watermark.signature

data class BackgroundKey(val red: Int, val green: Int, val blue: Int, val samples: Int) {
    val light: Boolean get() = 0.2126f * red + 0.7152f * green + 0.0722f * blue >= 127.5f
}
