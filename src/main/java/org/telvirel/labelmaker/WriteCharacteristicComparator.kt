package org.telvirel.labelmaker

import android.bluetooth.BluetoothGattService
import kotlin.comparisons.compareValues

/** Puts the [PhomemoPrinter.KNOWN_SERVICES] services at the front of the list. */
internal class WriteCharacteristicComparator : Comparator<BluetoothGattService> {
    /**
     * Known services sort as 0 and all others as 1. A stable sort keeps the order within each
     * group.
     */
    override fun compare(a: BluetoothGattService, b: BluetoothGattService) =
        compareValues(
            if (a.uuid !in PhomemoPrinter.KNOWN_SERVICES) 1 else 0,
            if (b.uuid !in PhomemoPrinter.KNOWN_SERVICES) 1 else 0
        )
}
