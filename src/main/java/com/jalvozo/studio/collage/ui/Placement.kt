/*
 * Holds an integer rectangle as left x, top y, width and height.
 */
package com.jalvozo.studio.collage.ui

data class Placement(val x: Int, val y: Int, val width: Int, val height: Int)
