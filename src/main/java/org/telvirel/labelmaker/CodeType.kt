/*
 * Picks what the renderer draws beside the text: nothing, a QR square, or Code 128 bars.
 */
package org.telvirel.labelmaker

enum class CodeType { None, QR, Barcode }
