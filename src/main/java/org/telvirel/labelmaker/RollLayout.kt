package org.telvirel.labelmaker

/**
 * Position calibration for printing labels on a roll. All lengths are in millimetres.
 */
data class RollLayout(
    val labelMm: Float = 20f,
    val slotsMm: List<Pair<Float, Float>> = listOf(6f to 26f, 28f to 48f),
    val pitchMm: Float = 22.35f,
    val printMm: Float = 18f,
    val raiseMm: Float = 0f,
    val shiftMm: Float = 0f,
    val feedOutRow: Boolean = true,
    val feedOutTrimMm: Float = 0f,
)
