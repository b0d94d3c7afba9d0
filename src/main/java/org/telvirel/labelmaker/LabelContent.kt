package org.telvirel.labelmaker

import android.text.Layout

/** The label design.
 *
 *  [maxTextMm] bounds the text size search: the renderer uses the largest size
 *  up to that bound that fits the area. */
data class LabelContent(
    val text: String = "",
    val bold: Boolean = true,
    val align: Layout.Alignment = Layout.Alignment.ALIGN_CENTER,
    val maxTextMm: Float = 10f,

    val border: Boolean = false,

    val codeType: CodeType = CodeType.None,
    val codeData: String = "",
)
