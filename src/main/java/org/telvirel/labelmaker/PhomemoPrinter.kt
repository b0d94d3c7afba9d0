/*
 * Finds, pairs with and drives BLE label printers, exposing connection state and scan results as
 * StateFlows for observers. Scanning fills the found list from scanCallback; connect() then bonds,
 * opens GATT and suspends on CompletableDeferreds that gattCallback completes as connection,
 * service discovery, MTU and descriptor events arrive. print() and feedOut() send commands and
 * raster rows through write(), which waits for each write status on writeAcks so only one GATT
 * write is in flight. The job-finished notification reaches print() through jobDone. Calls must
 * follow the order connect, then print or feedOut, and disconnect() resets all connection state.
 */
package org.telvirel.labelmaker

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Drives Bluetooth LE thermal label printers of the Phomemo kind: scanning,
 * pairing, connecting over GATT and sending 1-bit raster print jobs.
 */
@SuppressLint("InlinedApi", "MissingPermission")
class PhomemoPrinter(context: Context) {

    /**
     * One scan result, keyed by address: a newer result for the same address replaces the old
     * entry.
     */
    data class FoundDevice(
        val address: String,
        val name: String,
        val rssi: Int,
        /** Matched a known printer name or service UUID */
        val likelyPrinter: Boolean,
    )

    /**
     * Printing is entered only from Connected by print(), which returns to Connected unless a
     * disconnect moved it to Disconnected meanwhile.
     */
    enum class Status { Disconnected, Connecting, Connected, Printing }

    class PrinterException(message: String) : Exception(message)

    /**
     * Null on hardware without Bluetooth, so every use goes through a null check or throws
     * PrinterException.
     */
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * The application context is used for GATT and receiver registration so they don't hang on a
     * shorter-lived context passed in.
     */
    private val appContext: Context = context.applicationContext

    /** False when there is no adapter or Bluetooth is switched off. */
    val bluetoothEnabled: Boolean get() = adapter?.isEnabled == true

    private val _status = MutableStateFlow(Status.Disconnected)
    val status: StateFlow<Status> = _status.asStateFlow()

    private val _found = MutableStateFlow<List<FoundDevice>>(emptyList())
    val found: StateFlow<List<FoundDevice>> = _found.asStateFlow()

    var connectedName: String? = null
        private set

    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * Payload bytes per raster write: 20 until onMtuChanged raises it, and reset to 20 on each
     * connect because the MTU belongs to one connection.
     */
    private var chunkSize = 20
    /**
     * UNLIMITED capacity lets trySend from the Bluetooth callback thread never fail; write()
     * drains it before each write so the status it reads belongs to that write.
     */
    internal val writeAcks = Channel<Int>(Channel.UNLIMITED)  // onCharacteristicWrite statuses
    internal val jobDone = Channel<Unit>(Channel.CONFLATED)   // 0x1A 0x0F from the printer
    /**
     * Set only during connect() and enableNotifications() respectively; gattCallback completes
     * them with ?. so events outside those windows are ignored.
     */
    private var connectResult: CompletableDeferred<Unit>? = null
    private var notifyResult: CompletableDeferred<Unit>? = null

    // ---- scanning ----

    @SuppressLint("MissingPermission")
    fun startScan() {
        // Returns silently with no adapter or no scanner (Bluetooth off), leaving the old list in
        // place.
        val scanner = adapter?.bluetoothLeScanner ?: return
        _found.value = emptyList()
        scanner.startScan(scanCallback)
    }

    fun stopScan() {
        // runCatching swallows any exception from the stack, so stopping is harmless when no scan
        // is running or the adapter is gone.
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results with neither an advertised nor a cached name are dropped, so unnamed devices
            // never appear in the list.
            val name = result.scanRecord?.deviceName ?: result.device.name ?: return
            // Sort keys: false sorts before true, so likely printers lead; -rssi puts the stronger
            // signal first, e.g. -50 dBm gives 50 and beats -70 dBm giving 70.
            val device = FoundDevice(
                address = result.device.address,
                name = name,
                rssi = result.rssi,
                likelyPrinter = looksLikePrinter(name, result.scanRecord?.serviceUuids?.map { it.uuid } ?: emptyList()),
            )
            // Likely printers first, then by signal strength.
            _found.update { list ->
                (list.filterNot { it.address == device.address } + device)
                    .sortedWith(compareBy({ !it.likelyPrinter }, { -it.rssi }))
            }
        }
    }

    // ---- connection ----

    /** Drops any previous connection, pairs if needed, then connects. */
    @SuppressLint("MissingPermission")
    suspend fun connect(address: String, name: String?) {
        // Checked before disconnect(), so a missing adapter leaves any current state untouched.
        val adapter = adapter ?: throw PrinterException("Bluetooth is not available")
        disconnect()
        stopScan()
        _status.value = Status.Connecting
        chunkSize = 20
        // Registered before connectGatt so no early callback is missed; onMtuChanged, or
        // onServicesDiscovered when the MTU request fails, completes it, and a disconnect or
        // missing printer service fails it.
        val result = CompletableDeferred<Unit>().also { connectResult = it }
        try {
            val device = adapter.getRemoteDevice(address)
            ensureBonded(device)
            gatt = device.connectGatt(appContext, false, gattCallback,
                BluetoothDevice.TRANSPORT_LE)
            // A timeout throws TimeoutCancellationException, which the catch below turns into the
            // generic could-not-connect PrinterException.
            withTimeout(15_000) { awaitConnect(result) }
            enableNotifications()
            connectedName = name ?: device.name ?: address
            _status.value = Status.Connected
        } catch (e: Exception) {
            disconnect()
            // Messages of PrinterExceptions raised by the steps above are kept; any other
            // exception is replaced by a generic one.
            throw e as? PrinterException ?: PrinterException("Could not connect to the printer. Is it on and nearby?")
        } finally {
            // Cleared on every exit so later disconnect or MTU callbacks can't complete a finished
            // attempt.
            connectResult = null
        }
    }

    /** Pairs with [device] unless it is already bonded. */
    private suspend fun ensureBonded(device: BluetoothDevice) {
        if (device.bondState == BluetoothDevice.BOND_BONDED) return
        val bonded = CompletableDeferred<Boolean>()
        // Registered before createBond() so the bond state change can't arrive before anyone
        // listens.
        val receiver = BondStateReceiver(device, bonded)
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        // From API 33 the overload taking an export flag is used; earlier releases use the plain
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else
            appContext.registerReceiver(receiver, filter)
        try {
            // createBond() returns false when pairing is already under way, so that case is
            // accepted rather than treated as failure.
            if (!device.createBond() && device.bondState != BluetoothDevice.BOND_BONDING)
                throw PrinterException("Could not pair with the printer")
            // 45 seconds leaves time for the user to answer the system pairing prompt; a false
            // result means pairing ended without a bond.
            if (!withTimeout(45_000) { awaitBonded(bonded) })
                throw PrinterException("Pairing with the printer was cancelled")
        } finally {
            // Unregistered on success, failure and timeout alike.
            appContext.unregisterReceiver(receiver)
        }
    }

    private suspend fun enableNotifications() {
        val gatt = gatt ?: return
        // Without the service, the notify characteristic or its CCCD, this returns quietly;
        // printing still works but jobDone never fires, so each copy waits the full 30 s.
        val notify = gatt.getService(SERVICE_UUID)?.getCharacteristic(NOTIFY_UUID) ?: return
        val cccd = notify.getDescriptor(CCCD_UUID) ?: return
        gatt.setCharacteristicNotification(notify, true)
        val result = CompletableDeferred<Unit>().also { notifyResult = it }
        // API 33 writeDescriptor takes the value and returns a status code; older releases read
        // the value set on the descriptor and return a Boolean.
        @Suppress("DEPRECATION")
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
        } else {
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(cccd)
        }
        // A failed or slow descriptor write is swallowed so connecting goes on; any
        // onDescriptorWrite completes the deferred, whatever its status.
        if (started) runCatching { withTimeout(5_000) { awaitEnableNotifications(result) } } // best-effort
        notifyResult = null
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // close() frees the client; the callback's own disconnect branch then can't match the
        // cleared gatt field.
        gatt?.apply { disconnect(); close() }
        gatt = null
        writeChar = null
        connectedName = null
        _status.value = Status.Disconnected
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // A successful connection leads straight to service discovery; a connected state with
            // an error status is ignored here and left to the timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close()
                // Only the current connection clears shared state, so a late disconnect from a
                // replaced GATT object can't wipe a newer one.
                if (gatt == g) {
                    gatt = null
                    writeChar = null
                    _status.value = Status.Disconnected
                }
                // connectResult is null outside a connect attempt, so this is a
                // no-op then.
                connectResult?.completeExceptionally(PrinterException("Connection failed (status $status)"))
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val char = findWriteCharacteristic(g)
            // Without a write characteristic the attempt fails at once and the link is dropped
            // rather than waiting out the 15 s timeout.
            if (char == null) {
                connectResult?.completeExceptionally(PrinterException("This device has no printer service"))
                g.disconnect()
                return
            }
            writeChar = char
            // Ask for a larger MTU; if the request can't be sent, connect is done now.
            if (!g.requestMtu(247)) connectResult?.complete(Unit)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Any descriptor write completes the wait, regardless of status.
            notifyResult?.complete(Unit)
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Three bytes of each ATT packet are header, so MTU 247 gives 244, clamped to 128; a
            // failed request keeps the previous size.
            if (status == BluetoothGatt.GATT_SUCCESS) chunkSize = (mtu - 3).coerceIn(20, 128)
            connectResult?.complete(Unit)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, char: BluetoothGattCharacteristic, status: Int) {
            // Posts every status, including errors, for write() to check.
            writeAcks.trySend(status)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, char: BluetoothGattCharacteristic, value: ByteArray) =
            onNotify(value)

        @Deprecated("Used before Android 13")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, char: BluetoothGattCharacteristic) {
            // The SDK check keeps a notice from being handled twice if both overloads fire on API
            // 33 and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) char.value?.let(::onNotify)
        }
    }

    /**
     * jobDone is conflated, so several finish notices between jobs collapse to one, which print()
     * discards before each copy.
     */
    private fun onNotify(value: ByteArray) {
        // 0x1A 0x0F: the printer reports the job finished
        if (value.size >= 2 && value[0] == 0x1A.toByte() && value[1] == 0x0F.toByte()) jobDone.trySend(Unit)
    }

    // ---- printing ----

    /**
     * Prints [raster] (MSB-first 1-bit, [bytesPerLine] wide x [lines] tall,
     * bit = 1 -> black) as [copies] copies, with
     * [media] one of [MEDIA_GAPS] / [MEDIA_MARKS] / [MEDIA_CONTINUOUS].
     * Each copy waits up to 30 s for the printer's job-finished notice, then
     * until the estimated print time has passed.
     */
    suspend fun print(
        raster: ByteArray,
        bytesPerLine: Int,
        lines: Int,
        copies: Int,
        density: Int,
        media: Int,
        onProgress: (Int) -> Unit = {},
    ) {
        // A mismatch throws IllegalArgumentException, not PrinterException, and nothing is sent.
        require(raster.size == bytesPerLine * lines) { "Raster size mismatch" }
        // Checked before any write, so a print during Connecting or another print fails rather
        // than interleaving.
        if (_status.value != Status.Connected) throw PrinterException("Printer is not connected")
        _status.value = Status.Printing
        try {
            // onProgress receives 1-based copy numbers; copies of 0 sends nothing.
            repeat(copies) { copy ->
                onProgress(copy + 1)
                jobDone.tryReceive() // drop a stale completion from an earlier job
                val startMs = System.currentTimeMillis()
                write(byteArrayOf(0x1B, 0x4E, 0x0D, SPEED))                    // print speed
                delay(30)
                write(byteArrayOf(0x1B, 0x4E, 0x04, density.toByte()))         // density
                delay(30)
                // media.toByte() keeps only the low 8 bits of the value.
                write(byteArrayOf(0x1F, 0x11, media.toByte()))                // media type
                delay(30)
                // GS v 0: raster image; xL/xH are bytes per row, yL/yH the row count.
                write(byteArrayOf(0x1D, 0x76, 0x30, 0x00,
                    (bytesPerLine and 0xFF).toByte(), (bytesPerLine shr 8).toByte(),
                    (lines and 0xFF).toByte(), (lines shr 8).toByte()))

                // Rows go out in chunkSize pieces with no alignment to rows, e.g. 48 bytes by 240
                // lines is 11520 bytes, or 90 writes of 128.
                var offset = 0
                while (offset < raster.size) {
                    val end = minOf(offset + chunkSize, raster.size)
                    write(raster.copyOfRange(offset, end))
                    delay(CHUNK_DELAY_MS)
                    offset = end
                }
                // The pause before FOOTER and the fixed 30 ms gaps between commands are time
                // allowances, not acknowledgements.
                delay(300)
                write(FOOTER)
                // A missing notice after 30 s is not an error; printing continues with the
                // time-based wait.
                withTimeoutOrNull(30_000) { awaitJobDone(this@PhomemoPrinter) }
                // Wait out the estimated print time (8 lines per mm) plus a margin.
                val printMs = (lines.toFloat() / LabelRenderer.DOTS_PER_MM * PRINT_MS_PER_MM).toLong()
                val finishAt = startMs + printMs
                // Time from startMs is credited, so a slow transfer shortens this wait, e.g. a
                // 4800 ms estimate with 5000 ms already spent waits only the 500 ms margin.
                delay((finishAt - System.currentTimeMillis()).coerceAtLeast(0L) + 500)
            }
        } finally {
            // Restored only while still Printing, so a disconnect during the job leaves
            // Disconnected in place.
            if (_status.value == Status.Printing) _status.value = Status.Connected
        }
    }

    /**
     * Pushes [mm] of blank continuous media out of the printer, with a short
     * mark on the last line.
     */
    suspend fun feedOut(mm: Float, density: Int) {
        // At least one line, so 0 mm still sends a single row.
        val lines = (LabelRenderer.DOTS_PER_MM * mm).roundToInt().coerceAtLeast(1)
        val bytesPerLine = LabelRenderer.HEAD_DOTS / 8
        val raster = ByteArray(bytesPerLine * lines)
        // Six dots at columns 213-218 on the last row: bits 213-215 set 0x07 in byte 26 and bits
        // 216-218 set 0xE0 in byte 27, MSB first.
        for (bit in 213..218) {
            val i = (lines - 1) * bytesPerLine + bit / 8
            raster[i] = (raster[i].toInt() or (0x80 ushr (bit % 8))).toByte()
        }
        // print() enforces the Connected check and leaves status back at Connected, which the
        // following write relies on.
        print(raster, bytesPerLine, lines, 1, density, MEDIA_CONTINUOUS)
        // Sets media back to MEDIA_GAPS after the continuous feed.
        write(byteArrayOf(0x1F, 0x11, MEDIA_GAPS.toByte()))
        delay(300)
    }

    /** Writes must not overlap; BLE allows one outstanding GATT op. */
    private suspend fun write(data: ByteArray) {
        val gatt = gatt ?: throw PrinterException("Printer disconnected")
        val char = writeChar ?: throw PrinterException("Printer disconnected")
        // Write-without-response is preferred whenever the characteristic supports it.
        val type = if (char.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        else
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        // Discards leftover statuses so the status awaited below belongs to this write.
        while (writeAcks.tryReceive().isSuccess) Unit
        var attempts = 0
        // Retry while the stack is busy rather than dropping the bytes.
        while (true) {
            @Suppress("DEPRECATION")
            val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                gatt.writeCharacteristic(char, data, type) == BluetoothGatt.GATT_SUCCESS
            else {
                char.writeType = type
                char.value = data
                gatt.writeCharacteristic(char)
            }
            if (accepted) break
            // Up to 101 tries 10 ms apart, about one second, before giving up.
            if (++attempts > 100) throw PrinterException("Printer stopped accepting data")
            delay(10)
        }
        // Three seconds per write; a timeout escapes as TimeoutCancellationException rather than
        // PrinterException.
        val status = withTimeout(3_000) { awaitWriteStatus(this@PhomemoPrinter) }
        if (status != BluetoothGatt.GATT_SUCCESS)
            throw PrinterException("Write failed (status $status)")
    }

    companion object {
        /**
         * Sent as the single byte of the media-type command in print() and feedOut().
         */
        const val MEDIA_CONTINUOUS = 11
        const val MEDIA_GAPS = 10
        const val MEDIA_MARKS = 38
        /**
         * Pause after each raster chunk, added to the time spent awaiting its write status.
         */
        private const val CHUNK_DELAY_MS = 20L
        private const val PRINT_MS_PER_MM = 120
        private const val SPEED: Byte = 5

        private val SERVICE_UUID: UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
        private val WRITE_UUID: UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
        private val NOTIFY_UUID: UUID = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb")
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // Services that mark a device as a printer and may carry its write characteristic.
        internal val KNOWN_SERVICES = setOf(
            SERVICE_UUID,
            UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"),
            UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2"),
        )

        private val FOOTER = byteArrayOf(0x1F, 0xF0.toByte(), 0x05, 0x00, 0x1F, 0xF0.toByte(), 0x03, 0x00)

        /**
         * True when [name] starts with a known printer prefix, a known service
         * is advertised, or the name is a 10-18 character upper-case run of
         * letters and digits containing both.
         */
        fun looksLikePrinter(name: String, uuids: List<UUID>): Boolean {
            // Prefix checks run on the trimmed upper-case form, so a lower-case name still matches
            // a prefix.
            val n = name.trim().uppercase()
            if (listOf("M110", "M120", "M200", "M220", "PHOMEMO").any { n.startsWith(it) }) return true
            if (uuids.any { it in KNOWN_SERVICES }) return true
            // The final equality demands the name was already upper case, e.g. AB12CD34EF passes
            // while ab12cd34ef fails.
            return n.length in 10..18 &&
                n.all { it.isLetterOrDigit() } &&
                n.any { it.isDigit() } && n.any { it.isLetter() } &&
                n == name.trim()
        }

        /**
         * The main service's write characteristic, else the first writable
         * characteristic of any known service.
         */
        private fun findWriteCharacteristic(g: BluetoothGatt): BluetoothGattCharacteristic? {
            // The main service's write characteristic wins even if it lacks write properties.
            g.getService(SERVICE_UUID)?.getCharacteristic(WRITE_UUID)?.let { return it }
            val writable = BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            // Services are tried in the comparator's order, and within one service the first
            // characteristic having either write property is taken.
            for (service in g.services.sortedWith(WriteCharacteristicComparator())) {
                if (service.uuid !in KNOWN_SERVICES) continue
                service.characteristics.firstOrNull { it.properties and writable != 0 }?.let { return it }
            }
            return null
        }
    }
}
