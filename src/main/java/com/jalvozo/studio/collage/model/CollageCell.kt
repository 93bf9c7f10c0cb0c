/*
 * One collage cell's rectangle; the templates here give it as canvas fractions.
 */
package com.jalvozo.studio.collage.model

data class CollageCell(
  val left: Float,
  val top: Float,
  val width: Float,
  val height: Float,
)
