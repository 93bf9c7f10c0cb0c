package com.jalvozo.studio.collage.model

/**
 * photoCount is stored apart from cells; nothing here checks that they agree.
 */
data class CollageTemplate(
  val id: String,
  val photoCount: Int,
  val title: String,
  val cells: List<CollageCell>,
)
