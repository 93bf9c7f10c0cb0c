/*
 * Holds millisecond durations of an export's decode, effect and encode stages.
 */
package com.jalvozo.studio.creative

data class CreativeExportTiming(
    val decodeMs: Long,
    val effectMs: Long,
    val encodeMs: Long,
)
