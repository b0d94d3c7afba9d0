/*
 * Drives MainActivity through the Compose test rule under Robolectric. The tests cover the tabs
 * and resources, editing of the shelf queue, the snackbar messages for whatever is missing, and
 * the preview responding to the design and size. Persistence is checked by building a second
 * LabelViewModel on the same Application and comparing its state with the activity's.
 * FreshViewModels has to run before the activity rule so the activity's view model gets this
 * test's Application.
 */
package org.telvirel.labelmaker

import android.Manifest
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /**
     * Rule order 0 runs before the activity is launched by the rule at order 1. If the order were
     * reversed, the factory would already hold a stale Application.
     */
    @get:Rule(order = 0) val fresh = FreshViewModels()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The provider returns the instance the activity already created. It is not a new one.
     */
    private val vm get() = ViewModelProvider(rule.activity)[LabelViewModel::class.java]

    /** Runs the main looper and the screen until [done] holds. */
    private fun settle(done: () -> Boolean) = idleUntil(rounds = 200) { rule.waitForIdle(); done() }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so this check can be polled.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startsWithBothScreensAndItsResources() {
        val activity = rule.activity
        assertEquals("LabelMaker", activity.getString(R.string.app_name))
        // Under Robolectric the SDK is at least 31 here, so the request holds the two Bluetooth
        // permissions and not location.
        assertEquals(R.style.Theme_LabelMaker, activity.applicationInfo.theme)
        // It asks for the Bluetooth permissions of Android 12 and later.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        rule.onNodeWithText("Text").assertExists()
        rule.onNodeWithText("Shelf labels").performClick()
        rule.onNodeWithText("Bookcase").assertExists()
        rule.onNodeWithText("Label").performClick()
        rule.onNodeWithText("Code").assertExists()
    }

    @Test
    fun shelfQueueIsBuiltChangedClearedAndKept() {
        rule.onNodeWithText("Shelf labels").performClick()
        rule.onNodeWithText("Bookcase").performTextInput("14")
        // The button text wraps the shelf text in Unicode directional isolate marks, so the test
        // has to match those characters exactly.
        rule.onNodeWithText("Add  \u206614 | א\u2069  × 1").performScrollTo().performClick()
        // The shelf letter moves on after each Add.
        rule.onNodeWithText("Add  \u206614 | ב\u2069  × 1").performScrollTo().performClick()
        rule.onNodeWithText("To print: 2 labels").assertExists()
        // The second entry goes up to 2 (after Qty's +), then the first (count 1) is removed.
        rule.onAllNodesWithText("+")[2].performScrollTo().performClick()
        rule.onAllNodesWithText("✕")[0].performScrollTo().performClick()
        assertEquals(listOf(LabelViewModel.QueueItem(ShelfLabel("14", "ב"), 2)), vm.queue.value)
        // A new view model reads the queue back from storage, which proves the change was saved.
        assertEquals(vm.queue.value, LabelViewModel(rule.activity.application).queue.value)
        rule.onNodeWithText("Clear all").performScrollTo().performClick()
        rule.onNodeWithText("No labels queued").assertExists()
        // Clearing is saved too: a fresh view model finds an empty queue.
        assertEquals(emptyList<LabelViewModel.QueueItem>(), LabelViewModel(rule.activity.application).queue.value)
    }

    /** The snackbar shows [text], and the message is cleared once it is gone. */
    private fun snackbar(text: String) {
        // The clock advances one frame per round until the snackbar appears.
        settle { rule.mainClock.advanceTimeByFrame(); shows(text) }
        // Ten seconds passes the snackbar's display time, so showSnackbar returns and clearMessage
        // runs.
        rule.mainClock.advanceTimeBy(10_000)
        settle { vm.message.value == null && !shows(text) }
    }

    @Test
    fun printSaysWhatIsMissing() {
        // Manual clocking lets snackbar() step time itself. Without it the snackbar could time out
        // between checks.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Print").performClick()
        // An empty label is reported before a missing printer is checked. Once text is typed, the
        // next problem is the printer.
        snackbar("The label is empty")
        rule.onNodeWithText("Text").performTextInput("Jam")
        rule.onNodeWithText("Print").performClick()
        snackbar("Choose a printer first")
        rule.onNodeWithText("Shelf labels").performClick()
        rule.onNodeWithText("Print").performClick()
        // On the shelf tab, an empty queue is reported before the printer is.
        snackbar("Add some labels first")
        // With Bluetooth off the printer list does not open.
        shadowOf(rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        rule.onNodeWithText("Printers").performClick()
        snackbar("Turn Bluetooth on to find a printer")
        // The list stayed closed, so no scan was started.
        rule.onNodeWithText("Searching…").assertDoesNotExist()
    }

    /**
     * The ranges are inclusive. The check stops at the first black dot it finds.
     */
    private fun anyBlack(b: Bitmap, xs: IntRange, ys: IntRange) = xs.any { x -> ys.any { y -> b.getPixel(x, y) == Color.BLACK } }

    @Test
    fun designIsPreviewedAndKept() {
        // The first preview is rendered after start-up, so the test waits for it before taking a
        // baseline.
        settle { vm.preview.value != null }
        val before = vm.preview.value
        rule.onNodeWithText("Text").performTextInput("Two words")
        rule.onNodeWithText("QR").performScrollTo().performClick()
        rule.onNodeWithText("Code data").performScrollTo().performTextInput("https://example.org/1")
        // 50 × 30 mm is 384 × 240 dots: the code's square spans x 12..174, the text starts at 186.
        settle { vm.preview.value.let { it !== before && anyBlack(it!!, 12..60, 40..90) } }
        // The code's lower area and the text column must both have black dots, checked at 50 × 30
        // mm, which is 384 × 240 dots.
        val p = vm.preview.value!!
        assertEquals(384 to 240, p.width to p.height)
        assertTrue(anyBlack(p, 120..173, 150..200) && anyBlack(p, 186..371, 12..227))
        // A new view model reads the same content back from storage.
        val kept = LabelViewModel(rule.activity.application).content.value
        assertEquals(LabelContent(text = "Two words", codeType = CodeType.QR, codeData = "https://example.org/1"), kept)
    }

    @Test
    fun sizeChipsAndRotateResizeThePreview() {
        rule.onNodeWithText("40 × 30 mm").performScrollTo().performClick()
        // 40 × 30 mm at 8 dots per mm gives 320 × 240.
        settle { vm.preview.value?.width == 320 }
        assertEquals(240, vm.preview.value!!.height)
        // 50 mm is capped at the 384-dot head.
        rule.onNodeWithText("50 × 50 mm").performScrollTo().performClick()
        // 50 mm is 400 dots high, while the width stops at 384.
        settle { vm.preview.value?.height == 400 }
        assertEquals(384, vm.preview.value!!.width)
        // After rotating, the 400 dots become the width and the 384 cap now applies to the height.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        settle { vm.preview.value?.width == 400 }
        assertEquals(384, vm.preview.value!!.height)
    }
}
