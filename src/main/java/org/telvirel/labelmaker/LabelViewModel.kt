package org.telvirel.labelmaker

private const val FEED_OUT_MM = 15.5f

/**
 * The numbers repeat each label's text, width first, in the same order as LabelSettings.
 */
val PRESETS = listOf(
    LabelPreset("50 × 30 mm", 50f, 30f),
    LabelPreset("40 × 30 mm", 40f, 30f),
    LabelPreset("40 × 40 mm", 40f, 40f),
    LabelPreset("50 × 25 mm", 50f, 25f),
    LabelPreset("50 × 50 mm", 50f, 50f),
    LabelPreset("40 × 20 mm", 40f, 20f),
    LabelPreset("30 × 20 mm", 30f, 20f),
    LabelPreset("30 × 15 mm", 30f, 15f),
    LabelPreset("25 × 15 mm", 25f, 15f),
    LabelPreset("20 × 10 mm", 20f, 10f),
)
