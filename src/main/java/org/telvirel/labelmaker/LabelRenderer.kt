package org.telvirel.labelmaker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Renders a label and packs it to the printer.
 *
 *  The design bitmap is hard-thresholded to pure black and white before packing.
 *  Text is rendered through StaticLayout. */
object LabelRenderer {

    const val DOTS_PER_MM = 8   // 203 dpi ≈ 8 dots/mm
    const val HEAD_DOTS = 384   // the printhead is this many dots wide

    private fun mm(v: Float): Int = (DOTS_PER_MM * v).roundToInt()

    fun renderDesign(s: LabelSettings, c: LabelContent): Bitmap {
        // The width is capped at the printhead (384 dots), and the height is capped at 4000 dots,
        // which is 500 mm.
        val w = mm(s.widthMm).coerceIn(8, HEAD_DOTS)
        val h = mm(s.heightMm).coerceIn(8, 500 * DOTS_PER_MM)

        // Landscape labels render into the rotated frame and are turned 90° when packed
        val (dw, dh) = if (s.rotate) h to w else w to h
        val bmp = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        // 1.5 mm works out to 12 dots of clear margin on each side.
        val margin = mm(1.5f)
        val safe = Rect(margin, margin, dw - margin, dh - margin)

        // ── border: 3 dots wide, inset so the stroke never gets clipped ──
        if (c.border) {
            val strokePx = 3f
            val paint = Paint().apply {
                color = Color.BLACK
                style = Paint.Style.STROKE
                strokeWidth = strokePx
            }
            // A stroke is centred on its path: inset by half so it stays inside the label
            val inset = strokePx / 2 + mm(0.8f)
            canvas.drawRect(
                inset, inset,
                dw - inset, dh - inset,
                paint,
            )
            // Keep the content clear of the border
            safe.inset(6, 6)
        }

        val text = c.text.trim()
        val codeData = c.codeData.trim()
        val gap = mm(1.5f)

        when {
            c.codeType == CodeType.QR && codeData.isNotEmpty() -> {
                // With text: code square on the left edge, text to its right
                // Alone: as large as the safe area allows, centred
                val side = if (text.isEmpty()) min(safe.width(), safe.height())
                           else min(safe.height(), (safe.width() * 0.45f).toInt())
                val top = safe.top + (safe.height() - side) / 2
                val left = if (text.isEmpty()) safe.left + (safe.width() - side) / 2 else safe.left
                drawQr(canvas, codeData, Rect(left, top, left + side, top + side))
                if (text.isNotEmpty()) {
                    drawText(canvas, c, Rect(left + side + gap, safe.top, safe.right, safe.bottom))
                }
            }
            c.codeType == CodeType.Barcode && codeData.isNotEmpty() -> {
                val barH = if (text.isEmpty()) safe.height()
                           else (safe.height() * 0.42f).toInt().coerceAtLeast(mm(6f))
                drawBarcode(canvas, codeData, Rect(safe.left, safe.bottom - barH, safe.right, safe.bottom))
                if (text.isNotEmpty()) {
                    // Text goes above the bars
                    drawText(canvas, c, Rect(safe.left, safe.top, safe.right, safe.bottom - barH - gap))
                }
            }
            text.isNotEmpty() -> drawText(canvas, c, safe)
        }

        return threshold(bmp)
    }

    /** Pack the design into the printer's 1-bit format.
     *
     *  The label is shifted right by the configured offset; each line is padded to
     *  whole bytes and never wider than [HEAD_DOTS]. */
    fun toRaster(design: Bitmap, s: LabelSettings): Raster {
        val oriented = if (s.rotate) {
            Bitmap.createBitmap(
                design, 0, 0, design.width, design.height,
                Matrix().apply { postRotate(90f) }, false,
            )
        } else design

        // The offset is clamped so the shifted label still ends inside the printhead: a
        // 320-dot-wide label allows at most 64 dots of offset.
        val offset = mm(s.offsetMm).coerceIn(0, HEAD_DOTS - oriented.width)
        // Round the used width up to whole bytes without passing the head width: 300 dots plus 10
        // offset is 310, which pads to 312 dots, or 39 bytes.
        val positionedW = min((oriented.width + offset + 7) / 8 * 8, HEAD_DOTS)
        val widthBytes = positionedW / 8
        val lines = oriented.height
        val data = ByteArray(widthBytes * lines)
        val line = IntArray(oriented.width)
        for (y in 0 until lines) {
            oriented.getPixels(line, 0, oriented.width, 0, y, oriented.width, 1)
            for (x in line.indices) {
                val px = x + offset
                // Columns past the packed width are dropped rather than written into the next
                // line's bytes.
                if (px >= positionedW) break
                if (isDark(line[x])) {
                    // Bits are filled most significant first, so dot 0 of each byte is 0x80 and
                    // dot 7 is 0x01.
                    data[y * widthBytes + px / 8] = (
                        data[y * widthBytes + px / 8].toInt() or (128 ushr (px % 8))
                    ).toByte()
                }
            }
        }
        return Raster(data, widthBytes, lines)
    }

    // ---- text ---------------------------------------------------------

    private fun drawText(canvas: Canvas, content: LabelContent, area: Rect) {
        val text = content.text.trim()
        if (text.isEmpty() || area.width() <= 0 || area.height() <= 0) return

        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = if (content.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        val maxPx = content.maxTextMm * DOTS_PER_MM
        val words = text.split("\\s+".toRegex())

        // Binary search for the largest size the block fits. A size at which any
        // single word is wider than the area doesn't fit either.
        var lo = 8f
        // The search runs from 8 dots up to maxTextMm in dots, so maxTextMm 10 gives an
        // upper bound of 80. If even 8 does not fit, the text is still drawn at 8.
        var hi = max(lo, maxPx)

        fun fits(size: Float): Boolean {
            val layout = layoutAt(paint, text, area, content, size)
            if (layout.height > area.height()) return false
            // Every single word must fit the width whole, so no size is chosen at which a word
            // would have to be split.
            return words.all { paint.measureText(it) <= area.width() }
        }
        // Fourteen halvings narrow a 72-dot range to under 0.01 dot.
        if (fits(hi)) lo = hi else repeat(14) { val mid = (lo + hi) / 2; if (fits(mid)) lo = mid else hi = mid }

        // This call sets the paint back to the chosen size, because the search left it at the last
        // size it tried.
        val layout = layoutAt(paint, text, area, content, lo)
        canvas.save()
        // The text block is centred vertically inside its area.
        canvas.translate(area.left.toFloat(), area.top + (area.height() - layout.height) / 2f)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun layoutAt(paint: TextPaint, text: String, area: Rect, content: LabelContent, size: Float): StaticLayout {
        paint.textSize = size
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, area.width())
            .setAlignment(content.align)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)   // Hebrew→R, English→L
            .setIncludePad(false)
            .setLineSpacing(0f, 1.0f)
            .build()
    }

    // ---- QR / barcode -------------------------------------------------

    private fun drawQr(canvas: Canvas, data: String, box: Rect) {
        val hints = mapOf(
            EncodeHintType.MARGIN to 0,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        val matrix = runCatching {
            // A requested size of 0×0 returns the bare module grid, one pixel per module, which is
            // scaled up below.
            QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, hints)
        }.getOrNull() ?: return   // cannot be encoded: the label gets no code

        val modules = matrix.width
        // Integer module size keeps the code perfectly crisp
        val scale = min(box.width(), box.height()) / modules
        // If the box is narrower than one dot per module, the label gets no code.
        if (scale < 1) return
        val drawn = modules * scale
        val left = box.left + (box.width() - drawn) / 2
        val top = box.top + (box.height() - drawn) / 2
        drawMatrix(canvas, matrix, left, top, scale, scale)
    }

    private fun drawBarcode(canvas: Canvas, data: String, box: Rect) {
        // Height 1: the single row of bars is stretched to the box height when drawn
        val matrix = runCatching {
            Code128Writer().encode(
                data, BarcodeFormat.CODE_128, 0, 1,
                mapOf(EncodeHintType.MARGIN to 0),
            )
        }.getOrNull() ?: return

        // Whole-dot module width keeps the bars crisp; the code is centred in the box
        val scale = box.width() / matrix.width
        if (scale < 1) return
        val drawnW = scale * matrix.width
        drawMatrix(canvas, matrix, box.left + (box.width() - drawnW) / 2, box.top, scale, box.height())
    }

    private fun drawMatrix(canvas: Canvas, m: BitMatrix, left: Int, top: Int, cellW: Int, cellH: Int) {
        val paint = Paint().apply { color = Color.BLACK }
        // Barcode matrices have a single row, and cellH stretches that row to the full box height.
        for (y in 0 until m.height) {
            for (x in 0 until m.width) {
                if (m.get(x, y)) {
                    canvas.drawRect(
                        (left + x * cellW).toFloat(),
                        (top + y * cellH).toFloat(),
                        (left + x * cellW + cellW).toFloat(),
                        (top + y * cellH + cellH).toFloat(),
                        paint,
                    )
                }
            }
        }
    }

    // ---- thermal output shaping --------------------------------------

    private fun isDark(argb: Int): Boolean {
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        // These are luma weights out of 1000; mid-grey 128 counts as light and 127 as dark.
        return (r * 299 + g * 587 + b * 114) / 1000 < 128
    }

    private fun threshold(src: Bitmap): Bitmap {
        val pixels = IntArray(src.width * src.height)
        src.getPixels(pixels, 0, src.width, 0, 0, src.width, src.height)
        for (i in pixels.indices) pixels[i] = if (isDark(pixels[i])) Color.BLACK else Color.WHITE
        // The bitmap is overwritten in place, and the same object is returned.
        src.setPixels(pixels, 0, src.width, 0, 0, src.width, src.height)
        return src
    }
}
