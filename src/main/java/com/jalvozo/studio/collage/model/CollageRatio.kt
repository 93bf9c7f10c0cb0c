/*
 * Canvas aspect ratio, where value is width over height, so 3:4 gives 0.75.
 */
package com.jalvozo.studio.collage.model

data class CollageRatio(
  val id: String,
  val title: String,
  val width: Int,
  val height: Int,
) {
  val value: Float = width.toFloat() / height
}
