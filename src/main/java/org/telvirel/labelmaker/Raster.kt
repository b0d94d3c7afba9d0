/*
 * Image bytes sent to the printer, with line width and count.
 */
package org.telvirel.labelmaker

class Raster(
    val data: ByteArray,
    val bytesPerLine: Int,
    val lines: Int,
)
