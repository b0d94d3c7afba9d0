package org.telvirel.labelmaker

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.text.Layout
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

/**
 * Holds the label state and does the printing. Every change re-renders the
 * preview (debounced a touch so dragging a slider stays smooth) so the
 * screen always shows exactly what will be cut.
 */
class LabelViewModel(app: Application) : AndroidViewModel(app) {

    val printer = PhomemoPrinter(app)
    private val prefs = app.getSharedPreferences("labelmaker", Context.MODE_PRIVATE)

    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<LabelSettings> = _settings.asStateFlow()

    private val _content = MutableStateFlow(loadContent())
    val content: StateFlow<LabelContent> = _content.asStateFlow()

    private val _preview = MutableStateFlow<Bitmap?>(null)
    val preview: StateFlow<Bitmap?> = _preview.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** How many stickers to reel out of a plain label - for batch printing. */
    val copies = MutableStateFlow(1)

    // ---- Shelf labels (two-up batch cutter) ----

    /** Shelf labels waiting to be printed, in order, each with a copy count. */
    data class QueueItem(val label: ShelfLabel, val count: Int)

    private val _queue = MutableStateFlow(loadQueue())
    val queue: StateFlow<List<QueueItem>> = _queue.asStateFlow()

    private val _fade = MutableStateFlow(prefs.getFloat("fade", 0.4f))
    val fade: StateFlow<Float> = _fade.asStateFlow()

    init { ShelfRenderer.loadFonts(app) }

    /** Artwork for the shelf label - loaded once, reused on every job. */
    val logo: Bitmap by lazy { ShelfRenderer.logo(app) }

    private val _roll = MutableStateFlow(RollLayout(
        raiseMm = prefs.getFloat("raise_mm", 0f),
        shiftMm = prefs.getFloat("shift", 0f),
        feedOutRow = prefs.getBoolean("feed_out_row", true),
        feedOutTrimMm = prefs.getFloat("feed_out_trim", 0f),
    ))
    val roll: StateFlow<RollLayout> = _roll.asStateFlow()
    /**
     * Pairs address with name. A missing name falls back to the address.
     */
    val savedPrinter get() = prefs.getString("printer_addr", null)?.let { it to (prefs.getString("printer_name", null) ?: it) }

    // ---- Shelf text size ----
    // By default every shelf label is shrunk to fit in the row height, so they
    // print the same size. These control deliberate dialing back of that.
    private val _sameSize = MutableStateFlow(prefs.getBoolean("same_size", true))
    val sameSize: StateFlow<Boolean> = _sameSize.asStateFlow()
    private val _sizePct = MutableStateFlow(prefs.getFloat("size_pct", 1f))
    val sizePct: StateFlow<Float> = _sizePct.asStateFlow()

    fun setSameSize(v: Boolean) { _sameSize.value = v; prefs.edit().putBoolean("same_size", v).apply() }
    fun setSizePct(v: Float) { _sizePct.value = v; prefs.edit().putFloat("size_pct", v).apply() }

    /** The explicit size (px) every shelf is forced to when same size is on -
     *  the default, scaled deliberately down by sizePct. */
    fun shelfTextSize(): Float? {
        // Null means each label is fitted to the row on its own.
        if (!_sameSize.value) return null
        val (w, h) = ShelfRenderer.labelBox(_roll.value)
        return ShelfRenderer.defaultSize(w, h) * _sizePct.value
    }

    /** Labels that will be shrunk below the standard size at this value - so the
     *  size control can say which ones it affects. Empty when no size is forced. */
    fun shrunkLabels(queue: List<QueueItem>, size: Float? = shelfTextSize()): List<ShelfLabel> {
        size ?: return emptyList()
        val (w, h) = ShelfRenderer.labelBox(_roll.value)
        // Each label is listed once, however many copies are queued.
        return queue.map { it.label }.distinct()
            .filter { ShelfRenderer.fitSize(it, w, h) < size - 0.25f }
    }

    /** One shelf label as it will print, for the preview. */
    fun shelfImage(label: ShelfLabel, roll: RollLayout, fade: Float): Bitmap {
        val (w, h) = ShelfRenderer.labelBox(roll)
        return ShelfRenderer.renderLabel(label, w, h, logo, fade, shelfTextSize())
    }

    // ---- Print progress ----
    /** (printed so far, total) while a batch is going, null when idle. */
    private val _progress = MutableStateFlow<Pair<Int, Int>?>(null)
    val progress: StateFlow<Pair<Int, Int>?> = _progress.asStateFlow()
    private val _cancelling = MutableStateFlow(false)
    val cancelling: StateFlow<Boolean> = _cancelling.asStateFlow()

    /** Stop a running print. Takes effect between chunks - the one already
     *  cut finishes, but nothing after it is sent. */
    fun cancelPrint() { if (_progress.value != null) _cancelling.value = true }

    fun addToQueue(label: ShelfLabel, count: Int) {
        if (label.bookcase.isBlank() || label.shelf.isBlank() || count < 1) return
        val q = _queue.value.toMutableList()
        val i = q.indexOfFirst { it.label == label }
        // An equal label already queued gets the new copies added to it rather than a second
        // entry.
        if (i >= 0) q[i] = q[i].copy(count = q[i].count + count) else q.add(QueueItem(label, count))
        setQueue(q)
    }

    fun setCount(index: Int, count: Int) {
        val q = _queue.value.toMutableList()
        if (index !in q.indices) return
        // A count below 1 removes the entry. An index out of range is ignored.
        if (count < 1) q.removeAt(index) else q[index] = q[index].copy(count = count)
        setQueue(q)
    }

    fun clearQueue() = setQueue(emptyList())

    fun setFade(v: Float) { _fade.value = v; prefs.edit().putFloat("fade", v).apply() }

    fun updateRoll(transform: (RollLayout) -> RollLayout) {
        _roll.value = transform(_roll.value)
        prefs.edit()
            .putFloat("raise_mm", _roll.value.raiseMm)
            .putFloat("shift", _roll.value.shiftMm)
            .putBoolean("feed_out_row", _roll.value.feedOutRow)
            .putFloat("feed_out_trim", _roll.value.feedOutTrimMm)
            .apply()
    }

    private fun setQueue(q: List<QueueItem>) {
        _queue.value = q
        prefs.edit().putString("queue", q.joinToString(";") { "${it.label.bookcase}|${it.label.shelf}|${it.count}" }).apply()
    }

    private fun loadQueue(): List<QueueItem> =
        (prefs.getString("queue", "") ?: "").split(";").mapNotNull { entry ->
            val p = entry.split("|")
            // Entries without exactly three fields, or with a non-numeric count, are dropped. That
            // includes the single empty entry from an empty stored queue.
            if (p.size != 3) null else p[2].toIntOrNull()?.let { QueueItem(ShelfLabel(p[0], p[1]), it) }
        }

    /** Prints the given labels, by default the whole queue with its copy counts. */
    fun printShelves(items: List<ShelfLabel> = _queue.value.flatMap { i -> List(i.count) { i.label } }) {
        if (items.isEmpty()) { _message.value = "Add some labels first"; return }
        viewModelScope.launch {
            try {
                ensureConnected() ?: return@launch
                val rollLayout = _roll.value
                // Two labels side by side per row. An odd final label leaves a one-label row.
                val rows = items.chunked(2)
                // Two rows per print job.
                val chunks = rows.chunked(2)
                // A stored density of 0 or below is raised to 1.
                val density = _settings.value.density.coerceAtLeast(1)
                // Worked out off the main thread because it measures text.
                val size = withContext(Dispatchers.Default) { shelfTextSize() }
                // Reset here because a cancel left over from before would stop this batch at its
                // first chunk.
                _cancelling.value = false
                var printed = 0
                var endedFull = false
                // The return only skips this chunk, so after a cancel the loop runs on without
                // sending, and endedFull keeps the value from the last chunk actually sent.
                chunks.forEachIndexed { i, chunk ->
                    if (_cancelling.value) return@forEachIndexed   // stop before the next chunk
                    printed += chunk.size
                    _progress.value = printed to rows.size
                    // Only the final chunk can hold a single row. That short strip is marked at
                    // its tail and is never fed out afterwards.
                    val justStrip = i == chunks.lastIndex && chunk.size == 1   // a single last row
                    send(density, rollLayout, size, chunk, rollLayout.pitchMm, markTail = justStrip)
                    endedFull = !justStrip
                }
                // A job that ended on a full chunk is fed out, less this roll's trim.
                if (endedFull && rollLayout.feedOutRow)
                    // The fixed FEED_OUT_MM is added to the per-roll trim the user set.
                    printer.feedOut(rollLayout.feedOutTrimMm + FEED_OUT_MM, density)
                // Rows are counted, not labels, so the count is doubled and clipped to the real
                // total. For example, 5 labels make 3 rows in 2 chunks: cancelling after the first
                // chunk gives 2 × 2 = 4, and finishing gives 3 × 2 = 6, clipped to 5.
                val done = minOf(items.size, printed * 2)
                _message.value = if (_cancelling.value)
                    "Cancelled — printed $done of ${items.size} labels"
                else
                    "Printed ${items.size} label${if (items.size == 1) "" else "s"}"
            } catch (e: Exception) { _message.value = e.message ?: "Printing failed" }
            finally { _progress.value = null; _cancelling.value = false }
        }
    }

    /** Renders one chunk and sends it as a single print job. */
    private suspend fun send(density: Int, layout: RollLayout, size: Float?, rows: List<List<ShelfLabel>>, pitchMm: Float, markTail: Boolean) {
        val raster = withContext(Dispatchers.Default) {
            val bmp = ShelfRenderer.renderJob(rows, layout, logo, _fade.value, pitchMm, markTail, size)
            // Paper length follows the rendered height at 8 dots per mm.
            LabelRenderer.toRaster(bmp, LabelSettings(widthMm = 48f, heightMm = bmp.height.toFloat() / LabelRenderer.DOTS_PER_MM))
        }
        printer.print(raster.data, raster.bytesPerLine, raster.lines, 1, density, media = PhomemoPrinter.MEDIA_GAPS)
    }

    /** Null when no printer has been chosen yet. */
    private suspend fun ensureConnected(): Unit? {
        // Only a fully disconnected printer triggers a connect. Any other status is left as it is.
        if (printer.status.value != PhomemoPrinter.Status.Disconnected) return Unit
        val saved = savedPrinter ?: run { _message.value = "Choose a printer first"; return null }
        printer.connect(saved.first, saved.second)
        return Unit
    }

    fun updateSettings(transform: LabelSettings.() -> LabelSettings) {
        _settings.value = _settings.value.transform()
        saveSettings(_settings.value)
        rerender()
    }

    fun updateContent(transform: LabelContent.() -> LabelContent) {
        _content.value = _content.value.transform()
        saveContent(_content.value)
        rerender()
    }

    fun showMessage(text: String) { _message.value = text }
    fun clearMessage() { _message.value = null }

    private var renderJob: Job? = null
    /**
     * This must stay below the renderJob declaration. If it ran first, that initializer would
     * reset renderJob to null and the first render could no longer be cancelled.
     */
    init { rerender() }

    private fun rerender() {
        // Each change cancels the pending render, so only the last change in a burst is drawn.
        renderJob?.cancel()
        renderJob = viewModelScope.launch {
            delay(60) // coalesce rapid slider movement
            // Read after the delay so the render uses the newest values, not those from when it
            // was scheduled.
            val s = _settings.value
            val c = _content.value
            _preview.value = withContext(Dispatchers.Default) { LabelRenderer.renderDesign(s, c) }
        }
    }

    fun connect(address: String, name: String) {
        viewModelScope.launch {
            try {
                printer.connect(address, name)
                // Saved only after a successful connect, so a failed connect never replaces the
                // remembered printer.
                prefs.edit().putString("printer_addr", address).putString("printer_name", name).apply()
                _message.value = "Connected to $name"
            } catch (e: Exception) { _message.value = e.message }
        }
    }

    fun disconnect() = printer.disconnect()

    /** Renders the label and sends the raster to the printer. */
    fun print() {
        viewModelScope.launch {
            try {
                val s = _settings.value
                val c = _content.value
                if (c.text.isBlank() && c.codeData.isBlank()) {
                    _message.value = "The label is empty"; return@launch
                }
                if (printer.status.value == PhomemoPrinter.Status.Disconnected) {
                    val saved = savedPrinter
                    if (saved == null) { _message.value = "Choose a printer first"; return@launch }
                    printer.connect(saved.first, saved.second)
                }
                val raster = withContext(Dispatchers.Default) {
                    LabelRenderer.toRaster(LabelRenderer.renderDesign(s, c), s)
                }
                val total = copies.value
                printer.print(raster.data, raster.bytesPerLine, raster.lines, total, s.density, s.media) {
                    // Progress is only reported for multi-copy runs.
                    if (total > 1) _message.value = "Printing $it of $total…"
                }
                _message.value = if (total > 1) "Printed $total labels" else "Printed"
            } catch (e: Exception) {
                _message.value = e.message ?: "Printing failed"
            }
        }
    }

    override fun onCleared() { printer.stopScan(); printer.disconnect() }

    private fun loadSettings() = LabelSettings(
        widthMm = prefs.getFloat("w", 50f),
        heightMm = prefs.getFloat("h", 30f),
        rotate = prefs.getBoolean("rotate", false),
        media = prefs.getInt("media", PhomemoPrinter.MEDIA_GAPS),
        density = prefs.getInt("density", 15),
        offsetMm = prefs.getFloat("offset", 0f),
    )

    private fun saveSettings(s: LabelSettings) = prefs.edit()
        .putFloat("w", s.widthMm).putFloat("h", s.heightMm)
        .putBoolean("rotate", s.rotate).putInt("media", s.media)
        .putInt("density", s.density).putFloat("offset", s.offsetMm).apply()

    private fun loadContent() = LabelContent(
        text = prefs.getString("text", "") ?: "",
        bold = prefs.getBoolean("bold", true),
        align = runCatching { Layout.Alignment.valueOf(prefs.getString("align", null)!!) }
            .getOrDefault(Layout.Alignment.ALIGN_CENTER),
        maxTextMm = prefs.getFloat("maxText", 10f),
        border = prefs.getBoolean("border", false),
        codeType = runCatching { CodeType.valueOf(prefs.getString("codeType", null)!!) }
            .getOrDefault(CodeType.None),
        codeData = prefs.getString("codeData", "") ?: "",
    )

    private fun saveContent(c: LabelContent) = prefs.edit()
        .putString("text", c.text).putBoolean("bold", c.bold)
        .putString("align", c.align.name).putFloat("maxText", c.maxTextMm)
        .putBoolean("border", c.border).putString("codeType", c.codeType.name)
        .putString("codeData", c.codeData).apply()
}
