/*
 * Tests the shelf logic of a LabelViewModel built directly on the test Application: merging in the
 * queue, which labels print smaller, the layout of a rendered job, and persistence of the shelf
 * look across instances.
 */
package org.telvirel.labelmaker

import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShelfTest {

    /**
     * A new view model is built for each test, on that test's Application.
     */
    private val vm = LabelViewModel(ApplicationProvider.getApplicationContext())

    @Test
    fun queueMergesEqualLabelsAndIgnoresWhatIsIncomplete() {
        // Equal labels merge, so the counts add to 2 + 1 = 3. A blank first field and a count of 0
        // are ignored, and setCount on index 5, past the end, changes nothing.
        vm.addToQueue(ShelfLabel("3", "א"), 2)
        vm.addToQueue(ShelfLabel("3", "א"), 1)
        vm.addToQueue(ShelfLabel(" ", "ב"), 1)
        vm.addToQueue(ShelfLabel("4", "ב"), 0)
        vm.setCount(5, 3)
        assertEquals(listOf(LabelViewModel.QueueItem(ShelfLabel("3", "א"), 3)), vm.queue.value)
    }

    @Test
    fun sameSizeListsTheLabelsPrintedSmaller() {
        val queue = listOf(LabelViewModel.QueueItem(ShelfLabel("1", "א"), 1),
            LabelViewModel.QueueItem(ShelfLabel("8888", "ש"), 2), LabelViewModel.QueueItem(ShelfLabel("8888", "ש"), 1))
        // At 100% only the wide label is shrunk, at 150% both; each label once.
        assertEquals(listOf(ShelfLabel("8888", "ש")), vm.shrunkLabels(queue))
        vm.setSizePct(1.5f)
        assertEquals(queue.map { it.label }.distinct(), vm.shrunkLabels(queue))
        vm.setSameSize(false)
        // With same-size turned off, no label is listed as shrunk.
        assertEquals(emptyList<ShelfLabel>(), vm.shrunkLabels(queue))
    }

    @Test
    fun jobStackRowsAtThePitchAndMarksTheTearOnlyInTheTail() {
        val layout = vm.roll.value
        val row = listOf(ShelfLabel("14", "א"), ShelfLabel("14", "ב"))
        // The job is two rows at the pitch, with markTail set.
        val job = ShelfRenderer.renderJob(listOf(row, row.take(1)), layout, vm.logo, 0.4f, layout.pitchMm, markTail = true)
        assertEquals(384, job.width)
        // The height is two pitches plus one print height at 8 dots per mm: rows start at 0 and at
        // one pitch, and the tail ends after one more.
        assertEquals(((layout.pitchMm * 2 + layout.printMm) * 8).roundToInt(), job.height)
        val px = IntArray(384 * job.height).also { job.getPixels(it, 0, 384, 0, 0, 384, job.height) }
        assertTrue(px.all { it == Color.BLACK || it == Color.WHITE })
        // The dotted tear mark: 2 px dots in the tail's last lines, inside the slots.
        val mark = job.height - 3
        // The tear mark's dot sits 2 mm inside the first slot, while the edge at x 0 stays white.
        assertEquals(Color.BLACK, job.getPixel(((layout.slotsMm[0].first + 2) * 8).toInt(), mark))
        assertEquals(Color.WHITE, job.getPixel(0, mark))
        // The second row holds one label: its right slot is blank.
        val secondRow = (layout.pitchMm * 8).roundToInt()
        // The check stays 16 dots (2 mm) inside each side of the right slot, across the whole
        // print height of the second row.
        val right = (layout.slotsMm[1].first * 8).toInt() + 16 until (layout.slotsMm[1].second * 8).toInt() - 16
        assertTrue(right.all { x -> (secondRow until secondRow + (layout.printMm * 8).toInt()).all { job.getPixel(x, it) == Color.WHITE } })
    }

    @Test
    fun shelfLookIsKeptAcrossRestarts() {
        // The fade and three roll fields are changed, and a second instance must read back the
        // same values.
        vm.setFade(0.2f)
        vm.updateRoll { it.copy(raiseMm = 1.5f, feedOutRow = false, feedOutTrimMm = -0.5f) }
        val again = LabelViewModel(ApplicationProvider.getApplicationContext())
        assertEquals(0.2f, again.fade.value)
        assertEquals(vm.roll.value, again.roll.value)
    }
}
