// Stand-in for the Bluetooth LE label printer (a device, not rebuilt) under Robolectric.
package org.telvirel.labelmaker

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic as GattChar
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.UUID
import javax.imageio.ImageIO
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice

/** One printer near the phone: it advertises, pairs, connects and decodes what it is sent.
 *  Classes that use it need @Config(shadows = [BondingDevice::class]). */
class StandInPrinter(val name: String = "M220 Stand-in", val address: String = "DC:0D:30:A1:B2:C3") {
    class Job(val speed: Int, val density: Int, val media: Int, val bytesPerLine: Int, val lines: Int, val data: ByteArray)

    /** Every finished job, in order. */
    val jobs = mutableListOf<Job>()
    /** Acknowledge each write as failed (GATT_WRITE_NOT_PERMITTED). */
    var refuseWrites = false
    var speed = -1; var density = -1; var media = -1   // the settings last received

    private val main = Handler(Looper.getMainLooper())
    private var pending = ByteArray(0)
    private var job: Job? = null
    private var filled = 0

    init {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setCreatedBond(true)
        val n = name.toByteArray()
        // Flags, complete local name, complete list of 16-bit services: ff00.
        val adv = byteArrayOf(2, 1, 6, (n.size + 1).toByte(), 9) + n + byteArrayOf(3, 3, 0x00, 0xFF.toByte())
        // The advertised scan result carries a fixed signal strength of -60, whereas a real scan
        // reports a measured strength that changes over time.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos()))
        shadowOf(device).setGattConnectionInterceptor(::onGatt)
    }

    private fun onGatt(gatt: BluetoothGatt) {
        val service = BluetoothGattService(uuid(0xff00), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = GattChar(uuid(0xff02), GattChar.PROPERTY_WRITE, GattChar.PERMISSION_WRITE)
        val notify = GattChar(uuid(0xff03), GattChar.PROPERTY_NOTIFY, GattChar.PERMISSION_READ)
        notify.addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        val g = shadowOf(gatt)
        g.addDiscoverableService(service)
        g.allowCharacteristicNotification(notify)
        val app = g.gattCallback
        g.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(b: BluetoothGatt, s: Int, n: Int) = app.onConnectionStateChange(b, s, n)
            override fun onServicesDiscovered(b: BluetoothGatt, s: Int) = app.onServicesDiscovered(b, s)
            override fun onMtuChanged(b: BluetoothGatt, mtu: Int, s: Int) = app.onMtuChanged(b, mtu, s)
            override fun onDescriptorWrite(b: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) = app.onDescriptorWrite(b, d, s)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(b: BluetoothGatt, c: GattChar, s: Int) {
                if (refuseWrites) return app.onCharacteristicWrite(b, c, BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
                receive(c.value) { main.post { app.onCharacteristicChanged(b, notify, byteArrayOf(0x1A, 0x0F)) } }
                app.onCharacteristicWrite(b, c, s)
            }
        })
        main.post { g.notifyConnection(address) }
    }

    /** Decodes the byte stream; commands and raster data may be split over writes. */
    private fun receive(bytes: ByteArray, jobDone: () -> Unit) {
        val b = pending + bytes
        var i = 0
        fun u(k: Int) = b[i + k].toInt() and 0xFF
        while (i < b.size) {
            val j = job
            if (j != null && filled < j.data.size) {        // raster data
                val n = minOf(j.data.size - filled, b.size - i)
                b.copyInto(j.data, filled, i, i + n)
                filled += n; i += n
                continue
            }
            val need = when (u(0)) { 0x1B -> 4; 0x1D -> 8; 0x1F -> if (b.size - i < 2) 2 else if (u(1) == 0x11) 3 else 8; else -> 1 }
            if (b.size - i < need) break
            when {
                u(0) == 0x1B && u(1) == 0x4E && u(2) == 0x0D -> speed = u(3)
                u(0) == 0x1B && u(1) == 0x4E && u(2) == 0x04 -> density = u(3)
                u(0) == 0x1F && u(1) == 0x11 -> media = u(2)
                u(0) == 0x1D && u(1) == 0x76 && u(2) == 0x30 && u(3) == 0 -> {
                    val bpl = u(4) or (u(5) shl 8); val lines = u(6) or (u(7) shl 8)
                    job = Job(speed, density, media, bpl, lines, ByteArray(bpl * lines)); filled = 0
                }
                b.copyOfRange(i, i + 8).contentEquals(FOOTER) && j != null -> { jobs += j; job = null; jobDone() }
                else -> error("Stand-in printer: unexpected bytes at $i: " + b.drop(i).take(8).joinToString(" ") { "%02X".format(it) })
            }
            i += need
        }
        pending = b.copyOfRange(i, b.size)
    }

    companion object {
        private val FOOTER = byteArrayOf(0x1F, 0xF0.toByte(), 0x05, 0x00, 0x1F, 0xF0.toByte(), 0x03, 0x00)
        private fun uuid(short: Int) = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

        /** Writes [job]'s raster as a PNG, set bits black. */
        fun png(job: Job, file: File) {
            val img = BufferedImage(job.bytesPerLine * 8, job.lines, BufferedImage.TYPE_BYTE_BINARY)
            for (y in 0 until job.lines) for (x in 0 until job.bytesPerLine * 8) {
                val bit = job.data[y * job.bytesPerLine + x / 8].toInt() shr (7 - x % 8) and 1
                img.setRGB(x, y, if (bit == 1) 0xFF000000.toInt() else -1)
            }
            file.parentFile?.mkdirs()
            ImageIO.write(img, "png", file)
        }
    }
}

/** Robolectric's device sends no bond broadcast; this one announces a bond that createBond makes. */
@Implements(BluetoothDevice::class)
class BondingDevice : ShadowBluetoothDevice() {
    @RealObject private lateinit var device: BluetoothDevice

    /**
     * On Android, createBond returns at once, and the bond state moves through BOND_BONDING before
     * a later BOND_BONDED broadcast that also carries EXTRA_PREVIOUS_BOND_STATE. This shadow
     * instead sets BOND_BONDED straight away and sends a single broadcast with no previous state.
     */
    @Implementation
    override fun createBond(): Boolean = super.createBond().also { made ->
        if (made) setBondState(BluetoothDevice.BOND_BONDED)
        if (made) RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
    }
}

/** Runs the main looper on the fake clock ([stepMs] at a time, letting real background threads
 *  work in between) until [done], or fails after [rounds] rounds. */
fun idleUntil(stepMs: Long = 100, rounds: Int = 2000, done: () -> Boolean) {
    repeat(rounds) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(2)
    }
    check(done()) { "gave up waiting" }
}
