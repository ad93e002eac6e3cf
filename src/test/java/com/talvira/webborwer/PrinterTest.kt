/*
 * Tests the Bluetooth printer plugin against bonded shadow devices. Only bonded devices of the
 * imaging major class count as printers, and a print job is checked byte by byte as it is written
 * to the printer's socket. The init block bonds a printer and a phone before each test, since
 * JUnit makes a new instance per test. A print is a list of rows with alignment, size, label
 * columns, an optional dash line and a QR code. The job goes out as GBK-encoded text followed by
 * an image block and four line feeds.
 */
package com.talvira.webborwer

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.talvira.webborwer.Host.adapter
import com.talvira.webborwer.Host.answer
import com.talvira.webborwer.Host.assertFails
import com.talvira.webborwer.Host.bluetoothOn
import com.talvira.webborwer.Host.options
import com.talvira.webborwer.Host.page
import com.talvira.webborwer.Host.results
import com.talvira.webborwer.plugins.Printer
import io.dcloud.common.util.JSUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.charset.Charset
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    private val page = page()
    private val printer = Printer()
    private val gbk = Charset.forName("GBK")

    /** A bonded device of the given major class. */
    private fun bonded(address: String, majorClass: Int): BluetoothDevice = adapter.getRemoteDevice(address).also {
        shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        // BluetoothClass is built by reflection from the major class value.
        shadowOf(it).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.javaPrimitiveType, majorClass)))
    }

    /**
     * Lazy, so the same device object is shared by the init block and the tests.
     */
    private val receiptPrinter by lazy { bonded("00:11:22:33:44:01", BluetoothClass.Device.Major.IMAGING) }

    init {
        bluetoothOn()
        // The phone is bonded too, so the listing must filter on device class, not on bond state.
        shadowOf(adapter).setBondedDevices(setOf(receiptPrinter, bonded("00:11:22:33:44:02", BluetoothClass.Device.Major.PHONE)))
    }

    @Test
    fun pairedPrintersAreTheBondedImagingDevices() {
        printer.getPairedPrinterDevices(page, options())
        Host.idleUntil { page.results("ok").isNotEmpty() }
        val devices = page.results("ok").single().json.getJSONArray("devices")
        assertEquals(1, devices.length())
        assertEquals(receiptPrinter.address, devices.getJSONObject(0).getString("deviceId"))
    }

    @Test
    fun printWritesEscPosToThePrinter() {
        val socket: BluetoothSocket = receiptPrinter.createRfcommSocketToServiceRecord(UUID.randomUUID())
        // A 64 KiB pipe. Nothing reads it until the job is answered, so a job larger than the
        // buffer would block the writer.
        val paper = PipedInputStream(1 shl 16)
        // The bytes the plugin writes to this socket land in paper, so the assertions hold only if
        // the plugin writes through this socket for the device.
        shadowOf(socket).setOutputStream(PipedOutputStream(paper))
        printer.print(page, options("deviceId" to receiptPrinter.address, "text" to listOf(
            mapOf("align" to "center", "size" to "big", "label" to listOf("小票")),
            mapOf("label" to listOf("Tea", "12.00")),
            mapOf("label" to listOf("A", "B", "C"), "dashLine" to true),
            mapOf("qrcode" to "https://talvira.test/", "align" to "left"))))
        assertEquals(JSUtil.OK, page.answer().status)
        // The socket reports not connected once the job is answered.
        assertFalse(socket.isConnected)
        val written = ByteArray(paper.available()).also { paper.read(it) }

        // Rows are 32 characters wide: "Tea" + 24 spaces + "12.00" is 3 + 24 + 5, and "A" + 14 +
        // "B" + 15 + "C" is 1 + 14 + 1 + 15 + 1. The dash line is 32 dashes. The centred big title
        // is GBK bytes with control bytes before and after it.
        val text = byteArrayOf(0x1B, 0x61, 1, 0x1D, 0x21, 0x11) + "小票".toByteArray(gbk) + byteArrayOf(0x1D, 0x21, 0, 0x0A) +
            byteArrayOf(0x1B, 0x61, 0) + ("Tea" + " ".repeat(24) + "12.00").toByteArray() +
            ("A" + " ".repeat(14) + "B" + " ".repeat(15) + "C").toByteArray() + "-".repeat(32).toByteArray()
        assertArrayEquals(text, written.copyOf(text.size))
        // Whatever lies between the text and the four trailing line feeds is the image block.
        val image = written.copyOfRange(text.size, written.size - 4)
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0), image.copyOf(4))
        // Width and height are two-byte values, low byte first, so the block is an 8-byte header
        // plus width times height bytes.
        val widthBytes = image[4] + 256 * image[5]
        val height = image[6] + 256 * image[7]
        assertEquals(8 + widthBytes * height, image.size)
        // At least one data byte is non-zero, so the QR code actually drew something.
        assertTrue(image.drop(8).any { it != 0.toByte() })
        assertArrayEquals(ByteArray(4) { 0x0A }, written.copyOfRange(written.size - 4, written.size))
    }

    @Test
    fun printFailsWithoutDeviceIdPrinterOrText() {
        // The first two calls give text, so they fail on deviceId and then on the lookup, because
        // the bonded phone is not a printer.
        printer.print(page, options("text" to emptyList<Any>(), id = "noId"))
        page.assertFails("deviceId 不能为空", "noId")
        printer.print(page, options("deviceId" to "00:11:22:33:44:02", "text" to emptyList<Any>(), id = "phone"))
        page.assertFails("找不到00:11:22:33:44:02对应的蓝牙打印机", "phone")
        printer.print(page, options("deviceId" to receiptPrinter.address, id = "noText"))
        page.assertFails("text 不能为空", "noText")
    }

    @Test
    fun createConnectionConnectsToThePrinter() {
        // Connecting to the bonded printer answers OK.
        printer.createConnection(page, options("deviceId" to receiptPrinter.address))
        assertEquals(JSUtil.OK, page.answer().status)
    }
}
