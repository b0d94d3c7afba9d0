/*
 * Draws the plain-label editor from four flows of the view model: content, settings, preview and
 * copies. Each control writes back through updateContent or updateSettings, whose lambda runs on
 * the current value and returns a copy with one or two fields changed; copies is set directly. The
 * preview bitmap is drawn whenever one exists, and the tests show a new one arriving after the
 * design changes. The controls come in three groups: the design (text, style, alignment, largest
 * text size and code), the size (presets and rotate), and printing (media, density, offset and
 * copies).
 */
package org.telvirel.labelmaker

import android.text.Layout
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt

/** The plain label: its design, size, print settings and copies, with a live preview. */
@Composable
fun LabelScreen(vm: LabelViewModel) {
    // Each flow becomes Compose state, so a new value recomposes the screen. Collection pauses
    // while the lifecycle is below STARTED.
    val content by vm.content.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val preview by vm.preview.collectAsStateWithLifecycle()
    val copies by vm.copies.collectAsStateWithLifecycle()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The label in its own proportions, unfiltered so the dots stay crisp.
        preview?.let { bmp ->
            val image = remember(bmp) { bmp.asImageBitmap() }
            // remember(bmp) converts only when a new bitmap arrives. The aspect ratio comes from
            // the bitmap: a 384 × 240 preview gives 1.6, so the image is 0.8 of the width and
            // 1/1.6 of that tall. FilterQuality.None scales each dot up as a block.
            Image(
                image, "Label preview",
                Modifier.fillMaxWidth(0.8f).aspectRatio(bmp.width / bmp.height.toFloat())
                    .border(1.dp, Color.Gray).align(Alignment.CenterHorizontally),
                filterQuality = FilterQuality.None,
            )
        }

        // The field passes the whole new text. The copy keeps every other content field as it is.
        OutlinedTextField(
            value = content.text,
            onValueChange = { t -> vm.updateContent { copy(text = t) } },
            label = { Text("Text") },
            minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Inside the lambda, bold is the receiver's field at update time, not the value
            // captured when the chip was drawn.
            FilterChip(content.bold, { vm.updateContent { copy(bold = !bold) } }, label = { Text("Bold") })
            FilterChip(content.border, { vm.updateContent { copy(border = !border) } }, label = { Text("Border") })
            // The alignments are android.text.Layout values. A chip is selected only when it
            // equals content.align, so exactly one of these three shows as selected.
            listOf(
                "Start" to Layout.Alignment.ALIGN_NORMAL,
                "Centre" to Layout.Alignment.ALIGN_CENTER,
                "End" to Layout.Alignment.ALIGN_OPPOSITE,
            ).forEach { (name, a) ->
                FilterChip(content.align == a, { vm.updateContent { copy(align = a) } }, label = { Text(name) })
            }
        }
        Column {
            Text("Largest text: ${"%.1f".format(content.maxTextMm)} mm", style = MaterialTheme.typography.bodyMedium)
            // The slider is continuous over 3..20 mm and the value is stored unrounded. Only the
            // label rounds it to one decimal, so 7.26 shows as 7.3 mm.
            Slider(content.maxTextMm, { v -> vm.updateContent { copy(maxTextMm = v) } }, valueRange = 3f..20f)
        }

        Text("Code", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per CodeType entry, and the chip's label is the entry's name. The
            // tests find the "QR" chip by that text.
            CodeType.entries.forEach { t ->
                FilterChip(content.codeType == t, { vm.updateContent { copy(codeType = t) } }, label = { Text(t.name) })
            }
        }
        // With None chosen the field is hidden, but codeData stays in the content.
        if (content.codeType != CodeType.None) {
            OutlinedTextField(
                value = content.codeData,
                onValueChange = { d -> vm.updateContent { copy(codeData = d) } },
                label = { Text("Code data") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        HorizontalDivider()

        Text("Size", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A preset is selected only when both width and height match exactly. A size not in
            // PRESETS leaves every chip unselected. Rotate is a separate flag, so the chip stays
            // selected when the label is rotated.
            PRESETS.forEach { p ->
                FilterChip(
                    settings.widthMm == p.widthMm && settings.heightMm == p.heightMm,
                    { vm.updateSettings { copy(widthMm = p.widthMm, heightMm = p.heightMm) } },
                    label = { Text(p.name) },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Rotate", Modifier.weight(1f))
            // The tests show rotate swapping the preview's sides: a 50 × 50 mm label goes from 384
            // × 400 dots to 400 × 384.
            Switch(settings.rotate, { r -> vm.updateSettings { copy(rotate = r) } })
        }

        HorizontalDivider()

        Text("Printing", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The three media modes are PhomemoPrinter's constants. The chip that equals
            // settings.media is the selected one.
            listOf(
                "Gaps" to PhomemoPrinter.MEDIA_GAPS,
                "Marks" to PhomemoPrinter.MEDIA_MARKS,
                "Continuous" to PhomemoPrinter.MEDIA_CONTINUOUS,
            ).forEach { (name, m) ->
                FilterChip(settings.media == m, { vm.updateSettings { copy(media = m) } }, label = { Text(name) })
            }
        }
        Column {
            // Density is an Int. The slider's float is rounded, so a drag that stops at 7.6 stores
            // 8.
            Text("Density: ${settings.density}", style = MaterialTheme.typography.bodyMedium)
            // steps = 13 gives the 15 whole stops 1..15.
            Slider(settings.density.toFloat(), { v -> vm.updateSettings { copy(density = v.roundToInt()) } },
                valueRange = 1f..15f, steps = 13)
        }
        Column {
            // The offset is snapped to half millimetres by doubling, rounding and halving: 3.3
            // becomes 6.6, then 7, then 3.5 mm.
            Text("Offset: ${"%.1f".format(settings.offsetMm)} mm", style = MaterialTheme.typography.bodyMedium)
            // steps = 19 gives 21 stops 0.5 mm apart.
            Slider(settings.offsetMm, { v -> vm.updateSettings { copy(offsetMm = (v * 2).roundToInt() / 2f) } },
                valueRange = 0f..10f, steps = 19)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Copies", modifier = Modifier.weight(1f))
            // Copies stay within 1..99, as the shelf quantity does.
            FilledTonalButton(onClick = { vm.copies.value = (copies - 1).coerceAtLeast(1) }) { Text("−") }
            // The fixed 36 dp width keeps the − and + buttons in place whether the count has one
            // digit or two.
            Text("$copies", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.width(36.dp))
            FilledTonalButton(onClick = { vm.copies.value = (copies + 1).coerceAtMost(99) }) { Text("+") }
        }
    }
}
