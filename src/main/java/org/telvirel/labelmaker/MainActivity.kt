/*
 * Asks for the Bluetooth permissions when the activity is created, then hosts the Compose UI over
 * one shared LabelViewModel. MainScreen reads the printer's status and scan results, plus the
 * print progress, cancel flag and message, from the view model. The bottom bar shows either Print,
 * which sends the label or the shelf queue depending on the tab, or the progress with Cancel. The
 * printer bar opens a device list that scans only while it is shown, and each message is shown in
 * the snackbar and then cleared.
 */
package org.telvirel.labelmaker

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** The start: asks for the Bluetooth permissions, then shows the printer bar, the two screens
 *  and the print button. */
class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes one LabelViewModel to this activity and keeps it across configuration
     * changes. The tests fetch the same instance through ViewModelProvider(activity).
     */
    private val vm: LabelViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android 12 has its own Bluetooth permissions; before it, a BLE scan needs location.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // Only these two are asked for on API 31 and later, and the test checks exactly this
            // list.
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // The launcher is registered in onCreate because the Activity Result API requires it
        // before the activity is started. The callback is empty, so the screen does not wait for
        // the answer.
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}.launch(perms)
        // The UI is set right away, without waiting for the permission result.
        setContent { MaterialTheme { MainScreen(vm) } }
    }
}

@Composable
private fun MainScreen(vm: LabelViewModel) {
    // These five flows are all the state MainScreen takes from outside. A change to any of them
    // recomposes it.
    val status by vm.printer.status.collectAsStateWithLifecycle()
    val found by vm.printer.found.collectAsStateWithLifecycle()
    val progress by vm.progress.collectAsStateWithLifecycle()
    val cancelling by vm.cancelling.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()

    // rememberSaveable keeps the chosen tab (0 is the label, 1 the shelves) and whether the list
    // is open across configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var choosing by rememberSaveable { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    // Each message is shown once, then cleared.
    LaunchedEffect(message) {
        // showSnackbar suspends until the snackbar goes away, so the message is cleared only
        // afterwards. The effect is keyed on the message, so a new message restarts it. Clearing
        // to null relaunches it, but then it does nothing.
        message?.let { snackbar.showSnackbar(it); vm.clearMessage() }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // A local copy is needed because a delegated property cannot be smart-cast to
                // non-null.
                val p = progress
                if (p == null) {
                    // The tab decides what Print sends: 0 prints the plain label, any other tab
                    // prints the shelf queue.
                    Button({ if (tab == 0) vm.print() else vm.printShelves() }, Modifier.fillMaxWidth()) { Text("Print") }
                } else {
                    // Cancel takes effect between jobs.
                    Text("Printing ${p.first} of ${p.second}", Modifier.weight(1f))
                    // Disabling the button while cancelling stops repeat presses from sending more
                    // cancels.
                    OutlinedButton(vm::cancelPrint, enabled = !cancelling) {
                        Text(if (cancelling) "Cancelling…" else "Cancel")
                    }
                }
            }
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Printer bar
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With a connected name the bar reads, for example, "Connected: name". Otherwise
                // it shows only the status's enum name.
                Text(vm.printer.connectedName?.let { "$status: $it" } ?: status.name, Modifier.weight(1f))
                if (status == PhomemoPrinter.Status.Connected) TextButton(vm::disconnect) { Text("Disconnect") }
                TextButton({
                    // When Bluetooth is off the list never opens, so no scan starts. A message is
                    // shown instead.
                    if (vm.printer.bluetoothEnabled) choosing = !choosing
                    else vm.showMessage("Turn Bluetooth on to find a printer")
                }) { Text("Printers") }
            }
            if (choosing) {
                // Scans while the list is open.
                DisposableEffect(Unit) {
                    // DisposableEffect(Unit) starts the scan once, when the list enters
                    // composition. The scan stops when the list leaves, whether the button closes
                    // it or choosing a device does.
                    vm.printer.startScan()
                    onDispose { vm.printer.stopScan() }
                }
                Card(Modifier.fillMaxWidth()) {
                    // "Searching…" shows only until the first result. The tests use it to tell
                    // whether the list is open.
                    if (found.isEmpty()) Text("Searching…", Modifier.padding(14.dp))
                    // Likely printers come first.
                    found.forEach { d ->
                        Column(Modifier.fillMaxWidth().clickable { vm.connect(d.address, d.name); choosing = false }
                            .padding(horizontal = 14.dp, vertical = 8.dp)) {
                            // Likely printers are shown in bold. Picking any entry connects to it
                            // and closes the list.
                            Text(d.name, fontWeight = if (d.likelyPrinter) FontWeight.Bold else null)
                            Text(d.address, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }

            // The tabs only switch which screen is drawn. Both screens read and write the same
            // view model, so nothing is lost when switching.
            PrimaryTabRow(selectedTabIndex = tab) {
                Tab(tab == 0, { tab = 0 }, text = { Text("Label") })
                Tab(tab == 1, { tab = 1 }, text = { Text("Shelf labels") })
            }
            if (tab == 0) LabelScreen(vm) else ShelfScreen(vm)
        }
    }
}
