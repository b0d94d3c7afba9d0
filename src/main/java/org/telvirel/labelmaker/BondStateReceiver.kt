/*
 * Completes [bonded] with true when the watched device reaches BOND_BONDED and false on BOND_NONE,
 * ignoring broadcasts for other addresses or without a device.
 */
package org.telvirel.labelmaker

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CompletableDeferred

/** Watches BOND_STATE changes for our device and completes [bonded]. */
internal class BondStateReceiver(
    private val device: BluetoothDevice,
    private val bonded: CompletableDeferred<Boolean>
) : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val d = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        if (d.address != device.address) return
        // Any other state, such as BOND_BONDING, or a missing extra (ERROR), leaves the deferred
        // pending for a later broadcast.
        when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
            BluetoothDevice.BOND_BONDED -> bonded.complete(true)
            BluetoothDevice.BOND_NONE -> bonded.complete(false)
        }
    }
}
