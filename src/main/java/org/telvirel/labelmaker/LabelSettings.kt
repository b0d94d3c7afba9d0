/*
 * Holds one label's size in millimetres, rotation, media type, print density and offset.
 */
package org.telvirel.labelmaker

data class LabelSettings(
    val widthMm: Float = 50f,
    val heightMm: Float = 30f,
    val rotate: Boolean = false,
    val media: Int = PhomemoPrinter.MEDIA_GAPS,
    val density: Int = 10,
    val offsetMm: Float = 0f,
)
