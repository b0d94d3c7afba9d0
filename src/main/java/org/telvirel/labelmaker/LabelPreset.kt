/*
 * Pairs a name with a label width and height, both in millimetres.
 */
package org.telvirel.labelmaker

data class LabelPreset(val name: String, val widthMm: Float, val heightMm: Float)
