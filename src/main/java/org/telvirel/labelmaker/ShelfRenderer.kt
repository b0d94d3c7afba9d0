package org.telvirel.labelmaker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import kotlin.math.roundToInt

/**
 * Renders shelf labels as bitmaps.
 *
 * - Canvas: 384 px = 48 mm wide; a row holds N labels from the roll's slot map.
 * - 8 px/mm, black on white, crisp large text, 2px outline halo for legibility.
 * - Digits and Hebrew letter use the faces installed by [loadFonts] / [useFonts].
 * - Logo behind the number as a faint ordered-dither (Bayer 4x4) pattern.
 * - 1bit.png look: every pixel is pure black or pure white after rendering.
 */
object ShelfRenderer {

    private const val DOT = 8                    // px per mm (384px / 48mm)

    // Layout constants. Every element is stated as a fraction of the rendered DIGIT cap
    // height, so a printed label keeps the same proportions whatever the physical size.
    private const val ORIGINAL_DIGIT_MM = 4.6f   // reference digit cap height; sizes the default
    private const val BAR_HEIGHT = 1.30f         // vertical bar, as a fraction of digit height
    private const val BAR_WIDTH = 0.152f
    private const val GAP_NUMBER_BAR = 0.208f
    private const val GAP_BAR_LETTER = 0.360f
    private const val LETTER_RAISE = 0.062f      // the letter rides this much above the digits
    // Letter text size relative to the digit text size.
    private const val LETTER_FONT_RATIO = 4f / 3f

    private const val INSET = 8

    /**
     * Cached decode. Two threads may both decode on first use; the last one stored wins.
     */
    @Volatile private var logo: Bitmap? = null

    // Digit and letter paints; their faces are replaced in [useFonts].
    private val numPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; color = Color.BLACK }
    private val letPaint = Paint(numPaint)

    fun logo(context: Context): Bitmap = logo ?: context.assets.open("logo.png").use {
        BitmapFactory.decodeStream(it).also { b -> logo = b }
    }

    /**
     * Render one run of rows as a single strip. Rows are placed every `pitchMm`; the body
     * ends with the last row's `printMm` band, followed by a blank [tailMm] band.
     *
     * @param markTail paint a dotted "tear off the last label" guide in the [tailMm] band.
     * @param textSize text size (px) shared by every label in the job so they match,
     *   still capped to fit each label; null fits each label on its own.
     */
    fun renderJob(
        rows: List<List<ShelfLabel>>,
        layout: RollLayout,
        logo: Bitmap,
        fade: Float,
        tailMm: Float,
        markTail: Boolean,
        textSize: Float? = null,
    ): Bitmap {
        val pitch = layout.pitchMm * DOT
        // Example: 3 rows, pitch 30mm, printMm 25mm gives 30*2+25 = 85mm of body.
        val bodyMm = if (rows.isEmpty()) 0f else
            layout.pitchMm * (rows.size - 1) + layout.printMm
        // At least one mm tall, so an empty job with no tail still yields a valid bitmap.
        val totalH = ((bodyMm + tailMm) * DOT).roundToInt().coerceAtLeast(DOT)
        val out = Bitmap.createBitmap(LabelRenderer.HEAD_DOTS, totalH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        rows.forEachIndexed { r, row ->
            canvas.drawBitmap(
                renderRow(row, layout, logo, fade, textSize),
                0f, (r * pitch).roundToInt().toFloat(), null,
            )
        }
        if (markTail && tailMm > 0f) {
            val p = Paint().apply { color = Color.BLACK }
            // Dots are 2px tall and end 1px above the bottom edge.
            val y = totalH - 3f
            for ((startMm, endMm) in layout.slotsMm) {
                // 2px dots every 6px, starting and stopping 2mm inside each slot.
                var x = (startMm + 2f) * DOT
                while (x < (endMm - 2f) * DOT) {
                    canvas.drawRect(x, y, x + 2f, y + 2f, p)
                    x += 6f
                }
            }
        }
        return out
    }

    /**
     * One row: up to [slotsMm].size labels at their slot positions, each inset by [INSET] px
     * on both sides, moved right by `shiftMm` and up by `raiseMm`. Always
     * [layout]`.printMm` tall.
     */
    fun renderRow(
        items: List<ShelfLabel>,
        layout: RollLayout,
        logo: Bitmap,
        fade: Float,
        textSize: Float? = null,
    ): Bitmap {
        val rowH = (layout.printMm * DOT).roundToInt()
        val row = Bitmap.createBitmap(LabelRenderer.HEAD_DOTS, rowH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(row)
        canvas.drawColor(Color.WHITE)
        val shift = (layout.shiftMm * DOT).roundToInt()
        val raise = (layout.raiseMm * DOT).roundToInt()
        // Items beyond the slot count are dropped.
        items.take(layout.slotsMm.size).forEachIndexed { i, it ->
            val (start, end) = layout.slotsMm[i]
            val x0 = (start * DOT).roundToInt() + INSET + shift
            val x1 = (end * DOT).roundToInt() - INSET + shift
            // A positive raise draws the label above the row top, so its upper rows are clipped.
            canvas.drawBitmap(renderLabel(it, x1 - x0, rowH, logo, fade, textSize), x0.toFloat(), (-raise).toFloat(), null)
        }
        return row
    }

    /** The drawable box [renderLabel] gets for slot 0: width and height in px. */
    fun labelBox(layout: RollLayout): Pair<Int, Int> {
        // Requires a non-empty slot map. Shift cancels out here, so the width matches x1 - x0 in
        // [renderRow].
        val (start, end) = layout.slotsMm.first()
        return ((end * DOT).roundToInt() - (start * DOT).roundToInt() - 2 * INSET) to
            (layout.printMm * DOT).roundToInt()
    }

    /** Load the shelf-label faces from the app's assets. */
    fun loadFonts(context: Context) {
        val digits = Typeface.createFromAsset(context.assets, "fonts/RobotoBold-digits.ttf")
        val letters = Typeface.createFromAsset(context.assets, "fonts/ShelfHebrew-ArialUnicodeMS.ttf")
        useFonts(digits, letters)
    }

    /** Install the faces. */
    @Synchronized
    fun useFonts(digits: Typeface, letters: Typeface) {
        numPaint.typeface = digits
        letPaint.typeface = letters
        // Label sizes depend on the metrics, so drop anything computed with the old faces.
        defaultSizes.clear()
    }

    private class Pieces(
        val size: Float,
        val letterSize: Float,
        val nb: Rect,
        val lb: Rect,
        val dh: Float,
        val gap1: Float,
        val bar: Float,
        val gap2: Float,
        /** Vertical centre of the 0-9 digits relative to the baseline, whatever glyphs were drawn. */
        val numCy: Float,
    ) {
        val total get() = nb.width() + gap1 + bar + gap2 + lb.width()
    }

    /**
     * Measure a label at a digit text [size]: the ink bounds of number and letter, the
     * reference digit height, and the bar and gaps derived from it.
     */
    @Synchronized
    private fun measure(number: String, letter: String, size: Float): Pieces {
        // An empty number or letter leaves its rect at zero width, adding nothing to
        // [Pieces.total].
        val nb = Rect(); val lb = Rect()
        // Mutates the shared paints, which is why this and [sizeForDigitHeight] hold the object
        // lock.
        numPaint.textSize = size
        if (number.isNotEmpty()) numPaint.getTextBounds(number, 0, number.length, nb)
        // Digit height from a FIXED reference (0-9), not the content: the bar must be the
        // same length on every label whatever bookcase/shelf digits it holds.
        val ref = Rect(); numPaint.getTextBounds("0123456789", 0, 10, ref)
        val dh = ref.height().toFloat()
        letPaint.textSize = size * LETTER_FONT_RATIO
        if (letter.isNotEmpty()) letPaint.getTextBounds(letter, 0, letter.length, lb)
        // Derive the bar and every gap from the digit height
        val gap1 = dh * GAP_NUMBER_BAR
        // Whole pixels and never under 2px, so the bar keeps crisp edges after thresholding.
        val bar = maxOf(2f, (dh * BAR_WIDTH).roundToInt().toFloat())
        val gap2 = dh * GAP_BAR_LETTER
        // Visual center of span: the 0-9 digit band regardless of what is drawn.
        val numCy = ref.exactCenterY()
        return Pieces(size, size * LETTER_FONT_RATIO, nb, lb, dh, gap1, bar, gap2, numCy)
    }

    /** Widest the number+bar+letter span may be — leaves margins. */
    private fun maxWidth(w: Int) = w * 0.82f

    /** The size (px) that renders digits with a [dhPx] cap height. */
    @Synchronized
    private fun sizeForDigitHeight(dhPx: Float): Float {
        numPaint.textSize = 100f
        val r = Rect(); numPaint.getTextBounds("0123456789", 0, 10, r)
        // Text height scales linearly with size. Example: if digits measure 72px at size 100, a
        // 36.8px target (4.6mm * 8) needs about 51.1. The maxOf guards against an empty bounds
        // rect.
        return 100f * dhPx / maxOf(1, r.height())
    }

    /**
     * The text size (px) that fills [w]x[h]: the digit cap fills 69% of the height, but
     * never so wide the label overruns. The shrink stops at 8px.
     */
    fun fitSize(item: ShelfLabel, w: Int, h: Int): Float {
        val number = item.bookcase.trim()
        val letter = item.shelf.trim()
        val cap = sizeForDigitHeight(h * 0.69f)
        val atCap = measure(number, letter, cap)
        if (atCap.total <= maxWidth(w)) return cap
        // A linear first guess; the loop below trims in 0.5px steps and gives up at 8px, where the
        // span may still exceed the target.
        var size = maxWidth(w) * cap / atCap.total
        // Guard against rounding pushing a sliver over.
        val target = maxWidth(w)
        while (size > 8f && measure(number, letter, size).total > target) size -= 0.5f
        return size
    }

    private val defaultSizes = HashMap<Pair<Int, Int>, Float>()

    /**
     * The default text size: the reference's 4.6mm digit height, so every default label
     * prints identical. Cached per box until the faces change.
     */
    @Synchronized
    fun defaultSize(w: Int, h: Int): Float =
        defaultSizes.getOrPut(w to h) { sizeForDigitHeight(ORIGINAL_DIGIT_MM * DOT) }

    /**
     * Fixed drawable box [w] x [h] with its content centered inside, keeping the internal
     * proportions from [measure].
     *
     * [textSize] is a text size in px (null = fill); it is still capped by [fitSize] so
     * text can never overrun the box width.
     */
    fun renderLabel(
        item: ShelfLabel, w: Int, h: Int, logo: Bitmap, fade: Float,
        textSize: Float? = null,
    ): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        // Logo fills the box behind the number as a faint dither
        drawFadedLogo(canvas, logo, w, h, fade)

        val number = item.bookcase.trim()
        val letter = item.shelf.trim()
        // With no text, only the logo is drawn; its dither is already pure black and white.
        if (number.isEmpty() && letter.isEmpty()) return bmp

        val fit = fitSize(item, w, h)
        // A requested size never exceeds what fits this box.
        val p = measure(number, letter, textSize?.let { minOf(it, fit) } ?: fit)
        // Copies, so later changes to the shared paints do not affect this drawing.
        val np = Paint(numPaint).apply { this.textSize = p.size }
        val lp = Paint(letPaint).apply { this.textSize = p.letterSize }
        val cy = h / 2f
        // Digit baseline from numCy, so the numbers are always vertically centered:
        val baseline = cy - p.numCy
        // Whole span is centered horizontally.
        val x = (w - p.total) / 2f
        val barX = x + p.nb.width() + p.gap1
        val letX = barX + p.bar + p.gap2
        val half = p.dh * BAR_HEIGHT / 2f

        // White outline halo (2px) first, then the solid content on top.
        val halo = 2f
        // Stroke width 4 extends 2px beyond each glyph edge.
        val (hn, hl) = listOf(np, lp).map {
            Paint(it).apply {
                color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = halo * 2; strokeJoin = Paint.Join.ROUND
            }
        }
        // Order matters: halos first, then the white band, then black content, so no white stroke
        // covers black ink.
        drawPieces(number, canvas, x, p, baseline, letter, letX, hn, hl)
        // A white backing band behind the bar beats the halo across it; black then sits on top over pristine white
        canvas.drawRect(barX - halo, cy - half - halo, barX + p.bar + halo, cy + half + halo,
            Paint().apply { color = Color.WHITE })
        // Then the actual content
        drawPieces(number, canvas, x, p, baseline, letter, letX, np, lp)
        canvas.drawRect(barX, cy - half, barX + p.bar, cy + half, Paint().apply { color = Color.BLACK })

        return threshold(bmp)
    }

    private fun drawPieces(
        number: String, canvas: Canvas, x: Float, p: Pieces, baseline: Float,
        letter: String, letX: Float, np: Paint, lp: Paint,
    ) {
        // Subtracting the bounds' left bearing makes the ink, not the glyph origin, start at x.
        if (number.isNotEmpty()) canvas.drawText(number, x - p.nb.left, baseline, np)
        // The letter sits slightly above the digits' baseline.
        if (letter.isNotEmpty()) canvas.drawText(letter, letX - p.lb.left,
            baseline - p.dh * LETTER_RAISE, lp)
    }

    private fun drawFadedLogo(canvas: Canvas, logo: Bitmap, w: Int, h: Int, fade: Float) {
        if (fade <= 0f) return
        // Uniform scale that fits the logo inside the box less 2px on each side, keeping its
        // aspect ratio.
        val scale = minOf((w - 4f) / logo.width, (h - 4f) / logo.height)
        // Clamped to at least 1px so a tiny box never asks for a zero-sized bitmap.
        val lw = maxOf(1, (logo.width * scale).roundToInt()); val lh = maxOf(1, (logo.height * scale).roundToInt())
        val scaled = Bitmap.createScaledBitmap(logo, lw, lh, true)
        val px = IntArray(lw * lh); scaled.getPixels(px, 0, lw, 0, 0, lw, lh)
        for (y in 0 until lh) for (x in 0 until lw) {
            val c = px[y * lw + x]
            // Integer luma 0..255 from the RGB bytes; alpha is ignored.
            val lum = ((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 + (c and 0xff) * 114) / 1000
            val ink = (255 - lum) / 255f * fade
            // Ordered dither: a cell turns black when 16*ink beats its Bayer value plus 0.5, so
            // about ink*16 of every 16 cells go black. Example: ink 0.25 gives 4 > v+0.5 for v =
            // 0..3, which is 4 of 16 cells.
            px[y * lw + x] = if (16 * ink > BAYER4[y % 4][x % 4] + 0.5f) Color.BLACK else Color.WHITE
        }
        scaled.setPixels(px, 0, lw, 0, 0, lw, lh)
        canvas.drawBitmap(scaled, ((w - lw) / 2).toFloat(), ((h - lh) / 2).toFloat(), null)
    }

    private fun threshold(src: Bitmap): Bitmap {
        val px = IntArray(src.width * src.height); src.getPixels(px, 0, src.width, 0, 0, src.width, src.height)
        for (i in px.indices) {
            val c = px[i]
            // Rec. 601 luma weights kept in integers: the weighted sum runs 0..255000, so
            // comparing it with 128*1000 thresholds at mid-grey without dividing. Alpha is not
            // read. After this every pixel is pure black or white, so anti-aliased glyph edges
            // snap one way or the other.
            px[i] = if ((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 + (c and 0xff) * 114 < 128 * 1000)
                Color.BLACK else Color.WHITE
        }
        src.setPixels(px, 0, src.width, 0, 0, src.width, src.height)
        return src
    }

    private val BAYER4 = arrayOf(
        intArrayOf(0, 8, 2, 10),
        intArrayOf(12, 4, 14, 6),
        intArrayOf(3, 11, 1, 9),
        intArrayOf(15, 7, 13, 5),
    )
}
