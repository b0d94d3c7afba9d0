/*
 * Builds the shelf-label screen. The user types a bookcase code, picks a Hebrew shelf letter and a
 * quantity, and adds that label to a print queue held by LabelViewModel. The view model's flows
 * supply the queue and the print settings. The screen only reads them and sends every change back
 * through the view model's setters. Only the entry fields and the alignment panel's open state are
 * kept locally. Two background computations follow the settings: a rendered preview of the label
 * being entered, and the list of queued labels that will print smaller.
 */
package org.telvirel.labelmaker

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Shelf choices in alphabet order, each a one-character string. The Add button relies on this
 * order to step to the next shelf.
 */
private val HEBREW_LETTERS = "אבגדהוזחטיכלמנסעפצקרשת".map { it.toString() }

@Composable
fun ShelfScreen(vm: LabelViewModel) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // not started and the last value is kept.
    val queue by vm.queue.collectAsStateWithLifecycle()
    val fade by vm.fade.collectAsStateWithLifecycle()
    val roll by vm.roll.collectAsStateWithLifecycle()
    val sameSize by vm.sameSize.collectAsStateWithLifecycle()
    val sizePct by vm.sizePct.collectAsStateWithLifecycle()

    // Entry state survives recreation through rememberSaveable. The shelf starts at the first
    // letter and the quantity at 1.
    var bookcase by rememberSaveable { mutableStateOf("") }
    var shelf by rememberSaveable { mutableStateOf("א") }
    var count by rememberSaveable { mutableIntStateOf(1) }
    var showAlign by rememberSaveable { mutableStateOf(false) }

    // The preview falls back to "14" when the bookcase field is blank, so something is always
    // drawn. This value is never queued, because Add uses the raw field and is disabled while it
    // is blank.
    val current = ShelfLabel(bookcase.ifBlank { "14" }, shelf)

    // Re-renders whenever the label or any print setting changes. sameSize and sizePct are keys
    // only, not arguments, so they just restart the render. Drawing runs on Dispatchers.Default to
    // keep the UI thread free, and a restart cancels the render in flight. The preview stays null,
    // leaving the box empty, until the first render finishes.
    val preview by produceState<ImageBitmap?>(null, current, fade, roll, sameSize, sizePct) {
        value = withContext(Dispatchers.Default) {
            vm.shelfImage(current, roll = roll, fade = fade).asImageBitmap()
        }
    }

    // Queued labels that are too wide at the chosen size and get printed smaller.
    var shrunk by remember { mutableStateOf(emptyList<ShelfLabel>()) }
    // Recomputed off the main thread whenever the queue or size settings change, and a new key set
    // cancels the running computation. Because it uses remember rather than rememberSaveable, the
    // list starts empty after recreation until this finishes.
    LaunchedEffect(queue, sameSize, sizePct) {
        shrunk = withContext(Dispatchers.Default) {
            vm.shrunkLabels(queue)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Live preview + bookcase entry
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The white bordered box stands in for a label. At 132 dp it leaves a 6 dp margin
            // around the 120 dp image.
            Box(
                modifier = Modifier.size(132.dp).background(Color.White).border(1.dp, Color.Gray),
                contentAlignment = Alignment.Center
            ) {
                // FilterQuality.None scales the bitmap without smoothing, so its pixels stay
                // sharp.
                preview?.let { Image(it, "Label preview", Modifier.size(120.dp), filterQuality = FilterQuality.None) }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is cut to letters and digits and at most four characters, so "12-B7x"
                // becomes "12B7". The number keyboard is only a hint, and letters typed or pasted
                // still pass the filter.
                OutlinedTextField(
                    value = bookcase,
                    onValueChange = { bookcase = it.filter { c -> c.isLetterOrDigit() }.take(4) },
                    label = { Text("Bookcase") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Qty", modifier = Modifier.weight(1f))
                    // These two buttons keep the quantity between 1 and 99.
                    FilledTonalButton(onClick = { count = (count - 1).coerceAtLeast(1) }) { Text("−") }
                    Text("$count", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.width(36.dp))
                    FilledTonalButton(onClick = { count = (count + 1).coerceAtMost(99) }) { Text("+") }
                }
            }
        }

        Text("Shelf", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            HEBREW_LETTERS.forEach { l ->
                FilterChip(selected = shelf == l, onClick = { shelf = l }, label = { Text(l) })
            }
        }

        // Queues the typed label with the chosen quantity, then moves the shelf to the next
        // letter, for example from index 0 to index 1. On the last letter, or if shelf is not in
        // the list (index -1), takeIf yields null and the shelf stays unchanged.
        Button(
            onClick = {
                vm.addToQueue(ShelfLabel(bookcase, shelf), count)
                HEBREW_LETTERS.indexOf(shelf).takeIf { it in 0 until HEBREW_LETTERS.lastIndex }
                    ?.let { HEBREW_LETTERS[it + 1] }?.let { shelf = it }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = bookcase.isNotBlank(),
        ) {
            Text(
                if (bookcase.isBlank()) "Enter a bookcase number"
                else "Add  \u2066$bookcase | $shelf\u2069  × $count"
            )
        }

        HorizontalDivider()

        // Queue
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The total counts copies, not queue entries: entries of ×3 and ×1 give 4 labels.
            val total = queue.sumOf { it.count }
            Text(
                if (total == 0) "No labels queued" else "To print: $total label${if (total == 1) "" else "s"}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            if (queue.isNotEmpty()) TextButton(onClick = vm::clearQueue) { Text("Clear all") }
        }
        // Rows are addressed by position, so setCount receives the index of the item in this
        // snapshot of the queue.
        queue.forEachIndexed { index, item ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "\u2066${item.label.bookcase}  |  ${item.label.shelf}\u2069",
                        fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    // At count 1 the button shows ✕ and passes 0 to setCount.
                    TextButton({ vm.setCount(index, item.count - 1) }) { Text(if (item.count > 1) "−" else "✕") }
                    Text("× ${item.count}", modifier = Modifier.width(44.dp), textAlign = TextAlign.Center)
                    TextButton({ vm.setCount(index, item.count + 1) }) { Text("+") }
                }
            }
        }

        HorizontalDivider()

        // Text size — all labels the same size, or each as big as it can be.
        Text("Text size", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(sameSize, { vm.setSameSize(true) }, label = { Text("Same size") })
            FilterChip(!sameSize, { vm.setSameSize(false) }, label = { Text("Max size each") })
        }
        if (sameSize) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The percent is rounded for display. Reset appears only when that rounded
                    // value isn't 100.
                    Text("Size: ${(sizePct * 100).roundToInt()}%",
                        Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    if ((sizePct * 100).roundToInt() != 100) {
                        TextButton({ vm.setSizePct(1.0f) }) { Text("Reset") }
                    }
                }
                // The slider has 21 stops, 0.05 apart, from 0.5 to 1.5. The callback also rounds
                // to the nearest 0.05: 0.87 × 20 = 17.4 → 17 → 0.85.
                Slider(sizePct, { vm.setSizePct((it * 20).roundToInt() / 20f) },
                    valueRange = 0.5f..1.5f, steps = 19)
                Text("100% is the size of the old Avery labels.",
                    style = MaterialTheme.typography.bodySmall)
            }
            // Lists at most six shrunk labels, with an ellipsis when there are more.
            if (shrunk.isNotEmpty()) {
                Text(
                    "Too wide at this size, printed smaller: " +
                        shrunk.take(6).joinToString(", ") { "\u2066${it.bookcase} | ${it.shelf}\u2069" } +
                        if (shrunk.size > 6) " …" else "",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            Text("Each label's text is as large as it fits, so sizes vary.",
                style = MaterialTheme.typography.bodySmall)
        }

        HorizontalDivider()

        // Logo strength
        Column {
            Text(
                "Logo strength: ${(fade * 100).roundToInt()}%",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The upper bound is 0.8, so the shown strength tops out at 80%.
            Slider(value = fade, onValueChange = vm::setFade, valueRange = 0f..0.8f)
        }

        // Alignment (collapsed by default)
        TextButton({ showAlign = !showAlign }) {
            Text(if (showAlign) "Hide alignment" else "Alignment…")
        }
        if (showAlign) {
            Text(
                "Use these if the print isn't centred on the labels.",
                style = MaterialTheme.typography.bodySmall,
            )
            Column {
                Text("Move up: ${"%.1f".format(roll.raiseMm)} mm", style = MaterialTheme.typography.bodyMedium)
                // The slider moves freely within ±3 mm, but stored values are snapped to 0.5 mm:
                // 1.26 × 2 = 2.52 → 3 → 1.5 mm.
                Slider(
                    value = roll.raiseMm,
                    onValueChange = { vm.updateRoll { r -> r.copy(raiseMm = (it * 2).roundToInt() / 2f) } },
                    valueRange = -3f..3f,
                )
            }
            Column {
                Text("Move right: ${"%.1f".format(roll.shiftMm)} mm", style = MaterialTheme.typography.bodyMedium)
                // Uses the same 0.5 mm snapping and ±3 mm range as the vertical offset.
                Slider(
                    value = roll.shiftMm,
                    onValueChange = { vm.updateRoll { r -> r.copy(shiftMm = (it * 2).roundToInt() / 2f) } },
                    valueRange = -3f..3f,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Feed out a blank row after a full page", style = MaterialTheme.typography.bodyMedium)
                    Text("So you tear in the gap, not on your labels (uses 2 labels).",
                        style = MaterialTheme.typography.bodySmall)
                }
                // updateRoll takes a transform of the current settings, so each control copies
                // them with only its own field changed.
                Switch(roll.feedOutRow, { on -> vm.updateRoll { it.copy(feedOutRow = on) } })
            }
            if (roll.feedOutRow) {
                Column {
                    Text(
                        "Fine-tune tear point: ${"%+.1f".format(roll.feedOutTrimMm)} mm",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Seven steps give nine stops 0.5 mm apart across ±2 mm, matching the rounding
                    // in the callback. %+.1f always shows the sign, e.g. +0.5.
                    Slider(
                        value = roll.feedOutTrimMm,
                        onValueChange = { v -> vm.updateRoll { it.copy(feedOutTrimMm = (v * 2).roundToInt() / 2f) } },
                        valueRange = -2f..2f,
                        steps = 7,
                    )
                    Text(
                        "Raise if it tears on the blank row's bottom edge; lower if it tears into the next label.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Adds bottom spacing after the last control.
        Spacer(Modifier.size(8.dp))
    }
}
