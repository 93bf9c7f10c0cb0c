/*
 * Gap settings for a collage: a spacing amount and a black-spacing flag.
 */
package com.jalvozo.studio.collage.model

data class CollageStyle(
  val spacingPercent: Int = 0,
  val blackSpacing: Boolean = false,
)
