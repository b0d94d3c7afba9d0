/*
 * Runs the real activity and view model against StandInPrinter under Robolectric, with
 * BondingDevice shadowing the Bluetooth device. setUp records every message the view model posts.
 * Two helpers connect, and print a shelf queue of a given size and return the jobs it made. The
 * tests cover discovery order, pairing, the remembered printer and failed connections. They also
 * check that each job's raster matches LabelRenderer's, that the shelf queue splits into jobs of
 * two rows, the feed-out trim, cancelling between jobs, and a refused write.
 */
package org.telvirel.labelmaker

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import org.telvirel.labelmaker.PhomemoPrinter.Status

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [BondingDevice::class])
class PrintingTest {
    /**
     * Fresh view models must come before the activity launches, as in MainActivityTest.
     */
    @get:Rule(order = 0) val fresh = FreshViewModels()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    /**
     * A new StandInPrinter is made for each test in setUp.
     */
    private lateinit var printer: StandInPrinter
    private lateinit var vm: LabelViewModel
    private val messages = mutableListOf<String>()

    @Before fun setUp() {
        printer = StandInPrinter()
        vm = ViewModelProvider(ui.activity)[LabelViewModel::class.java]
        // Collecting in viewModelScope keeps every non-null message here even after the snackbar
        // clears it from the flow.
        vm.viewModelScope.launch { vm.message.filterNotNull().collect { messages += it } }
    }

    private fun connect() {
        vm.connect(printer.address, printer.name)
        // idleUntil runs the looper until the condition holds.
        idleUntil { vm.printer.status.value == Status.Connected }
    }

    /**
     * The queue holds labels − 1 of shelf "12" "A" plus one "7" "B", so count 5 makes two entries.
     * Jobs and messages are cleared first so the result and the last message belong to this print
     * only.
     */
    private fun printShelves(labels: Int): List<StandInPrinter.Job> {
        vm.clearQueue()
        vm.addToQueue(ShelfLabel("12", "A"), labels - 1)
        vm.addToQueue(ShelfLabel("7", "B"), 1)
        printer.jobs.clear()
        messages.clear()
        vm.printShelves()
        // Both conditions are needed: progress returns to null, and a "Printed…" message has
        // arrived.
        idleUntil { vm.progress.value == null && messages.lastOrNull()?.startsWith("Printed") == true }
        return printer.jobs.toList()
    }

    @Test fun findsPairsConnectsRemembersAndDisconnects() {
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
        // A phone with a stronger signal than the printer, used to show that signal alone does not
        // decide the order.
        val phone = adapter.getRemoteDevice("5C:11:22:33:44:55")  // a stronger non-printer nearby
        val adv = byteArrayOf(7, 9) + "Galaxy".toByteArray()
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(phone, ScanRecord.parseFromBytes(adv), -30, 0))

        ui.onNodeWithText("Printers").performClick()
        ui.waitForIdle()
        // The printer comes first even though it is weaker, and both devices are listed.
        val first = vm.printer.found.value.first()
        assertEquals(printer.address to printer.name, first.address to first.name)
        assertTrue(first.likelyPrinter)
        assertEquals(2, vm.printer.found.value.size)
        ui.onNodeWithText(printer.name).performClick()
        // Connected at all means BondStateReceiver got the bond broadcast (else: 45 s, then an error).
        idleUntil { vm.printer.status.value == Status.Connected }
        // Connecting left the device bonded.
        assertEquals(BluetoothDevice.BOND_BONDED, adapter.getRemoteDevice(printer.address).bondState)
        // The view model remembers a successful connection as the saved printer.
        assertEquals(printer.address to printer.name, vm.savedPrinter)
        ui.onNodeWithText("Connected: ${printer.name}").assertExists()

        ui.onNodeWithText("Disconnect").performClick()
        // Disconnect sets the status at once, with no looper run needed.
        assertEquals(Status.Disconnected, vm.printer.status.value)

        // Nothing answers at this address: pairing is refused.
        vm.connect("5C:00:00:00:00:01", "Gone")
        // The test waits until the last message is no longer the earlier success.
        idleUntil { messages.last() != "Connected to ${printer.name}" }
        assertEquals("Could not pair with the printer", messages.last())
        // Paired before but switched off: no GATT connection within 15 s.
        shadowOf(adapter.getRemoteDevice("5C:00:00:00:00:02")).setBondState(BluetoothDevice.BOND_BONDED)
        // A device that is bonded but never answers fails at the GATT stage instead of pairing.
        vm.connect("5C:00:00:00:00:02", "Off")
        idleUntil { messages.last() != "Could not pair with the printer" }
        assertEquals("Could not connect to the printer. Is it on and nearby?", messages.last())
        ui.onNodeWithText(messages.last()).assertExists()
        // A failed connect returns the status to Disconnected and leaves the saved printer as it
        // was.
        assertEquals(Status.Disconnected, vm.printer.status.value)
        assertEquals(printer.address to printer.name, vm.savedPrinter)
    }

    @Test fun printsTwoCopiesOfAPlainLabel() {
        connect()
        // After disconnecting, Print itself has to connect again to the saved printer.
        vm.disconnect()  // the remembered printer is connected again by Print
        vm.updateContent { copy(text = "Flour 1 kg", codeType = CodeType.QR, codeData = "flour") }
        vm.updateSettings { copy(density = 12, media = PhomemoPrinter.MEDIA_MARKS) }
        vm.copies.value = 2
        vm.print()
        idleUntil { messages.lastOrNull() == "Printed 2 labels" }
        // The expected raster is built from the same settings and content, so the data of each of
        // the two jobs must match it byte for byte.
        val expected = LabelRenderer.toRaster(LabelRenderer.renderDesign(vm.settings.value, vm.content.value), vm.settings.value)
        assertEquals(2, printer.jobs.size)
        for (job in printer.jobs) {
            assertEquals(listOf(12, PhomemoPrinter.MEDIA_MARKS, expected.bytesPerLine, expected.lines),
                listOf(job.density, job.media, job.bytesPerLine, job.lines))
            assertArrayEquals(expected.data, job.data)
        }
        // This rules out two equal but blank jobs.
        assertTrue(expected.data.any { it != 0.toByte() })
        // Writes the first job as a PNG under target so it can be looked at.
        StandInPrinter.png(printer.jobs[0], File("target/printed-label.png"))
    }

    @Test fun printsTheShelfQueueInJobsOfTwoRows() {
        connect()
        val five = printShelves(5)
        // Five labels make rows of 2, 2 and 1, so there are two jobs: 502 lines for two rows, then
        // 323 lines for the last row and its tail, both in media 10.
        assertEquals(listOf(502 to 10, 323 to 10), five.map { it.lines to it.media })  // no feed-out
        // A line is 48 bytes (384 dots / 8). The check reads the third line from the end of a job.
        fun tearLine(j: StandInPrinter.Job) = j.data.copyOfRange((j.lines - 3) * 48, (j.lines - 2) * 48).any { it != 0.toByte() }
        // Only the last job carries the tear mark.
        assertEquals(listOf(false, true), five.map(::tearLine))
        assertEquals("Printed 5 labels", messages.last())

        vm.updateRoll { it.copy(feedOutTrimMm = 1f) }
        val four = printShelves(4)
        // With a feed-out trim, four labels make one 502-line job and then a 132-line job on
        // continuous media.
        assertEquals(listOf(502 to 10, 132 to PhomemoPrinter.MEDIA_CONTINUOUS), four.map { it.lines to it.media })
        // The printer's media is set back to gaps after the feed-out job.
        assertEquals(PhomemoPrinter.MEDIA_GAPS, printer.media)  // reset after the feed-out
        assertEquals("Printed 4 labels", messages.last())
    }

    @Test fun cancelStopsBeforeTheNextJob() {
        connect()
        vm.addToQueue(ShelfLabel("3", "C"), 5)
        vm.printShelves()
        // Polling every 50 ms catches the point right after the first job, before the second
        // starts.
        idleUntil(stepMs = 50) { printer.jobs.size == 1 }
        ui.onNodeWithText("Printing 2 of 3").assertExists()
        ui.onNodeWithText("Cancel").performClick()
        idleUntil { vm.progress.value == null }
        // Cancelling stops the second shelf job, but a 124-line continuous job is still sent.
        assertEquals(listOf(502 to 10, 124 to PhomemoPrinter.MEDIA_CONTINUOUS), printer.jobs.map { it.lines to it.media })
        // The first job held two rows of two, so 4 of the 5 labels were printed.
        assertEquals("Cancelled — printed 4 of 5 labels", messages.last())
    }

    @Test fun aRefusedWriteEndsThePrintWithTheError() {
        connect()
        vm.updateContent { copy(text = "Sugar") }
        printer.refuseWrites = true
        vm.print()
        idleUntil { messages.last().startsWith("Write failed") }
        // The printer's refusal surfaces as this message with the status number. The connection
        // stays up and no job is recorded.
        assertEquals("Write failed (status 3)", messages.last())
        assertEquals(Status.Connected, vm.printer.status.value)
        assertTrue(printer.jobs.isEmpty())
    }
}
