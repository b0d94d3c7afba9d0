package org.telvirel.labelmaker

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabelRendererTest {

    @Test
    fun designIsSizedAtEightDotsPerMmCappedAtTheHeadAndBlackAndWhite() {
        val bmp = LabelRenderer.renderDesign(LabelSettings(40f, 30f), LabelContent(text = "Hello", border = true))
        assertEquals(320 to 240, bmp.width to bmp.height)
        val px = IntArray(320 * 240).also { bmp.getPixels(it, 0, 320, 0, 0, 320, 240) }
        assertTrue(px.all { it == Color.BLACK || it == Color.WHITE })
        assertTrue(px.any { it == Color.BLACK })

        val wide = LabelRenderer.renderDesign(LabelSettings(50f, 30f), LabelContent(text = "x"))
        assertEquals(384, wide.width)
        val rotated = LabelRenderer.renderDesign(LabelSettings(40f, 30f, rotate = true), LabelContent())
        assertEquals(240 to 320, rotated.width to rotated.height)

        // Short text in a tall label stops at the largest text size: 10 mm is 80 dots, and
        // "Hg" spans less than its text size from cap to descender.
        val tall = LabelRenderer.renderDesign(LabelSettings(48f, 80f), LabelContent(text = "Hg"))
        val rows = (0 until tall.height).filter { y -> (0 until tall.width).any { tall.getPixel(it, y) == Color.BLACK } }
        assertTrue(rows.last() - rows.first() + 1 <= 80)
    }

    private fun bitmap(w: Int, h: Int, vararg black: Pair<Int, Int>) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            black.forEach { (x, y) -> setPixel(x, y, Color.BLACK) }
        }

    @Test
    fun rasterPacksMsbFirstPadsLinesAndShiftsByTheClampedOffset() {
        // 10 dots wide pads to 2 bytes a line; dot 0 is 0x80, dot 9 the second byte's 0x40.
        val r = LabelRenderer.toRaster(bitmap(10, 2, 0 to 0, 9 to 1), LabelSettings())
        assertEquals(2, r.bytesPerLine)
        assertEquals(2, r.lines)
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0, 0, 0x40), r.data)

        // A 1 mm offset moves dot 0 to dot 8.
        val shifted = LabelRenderer.toRaster(bitmap(8, 1, 0 to 0), LabelSettings(offsetMm = 1f))
        assertArrayEquals(byteArrayOf(0, 0x80.toByte()), shifted.data)

        // A 320-dot label takes at most 64 dots of offset, so it still ends at the head's edge.
        val clamped = LabelRenderer.toRaster(bitmap(320, 1, 319 to 0), LabelSettings(offsetMm = 20f))
        assertEquals(48, clamped.bytesPerLine)
        assertEquals(0x01.toByte(), clamped.data[47])
    }
}
