/*
 * Holds three text fields describing a camera's model, focal length and aperture.
 */
package com.jalvozo.studio.creative

private data class CameraInfo(
    val model: String,
    val focal: String,
    val aperture: String,
)
