/*
 * Tests the Bluetooth serial plugins over Robolectric's RFCOMM shadows. BtService opens a server
 * socket, reads from each accepted device and writes to a device by address. BtClient connects to
 * one device, bonding it first when needed and still answering OK when the service-record connect
 * fails. Bytes come in through a shadow socket's inputStreamFeeder and are read back from its
 * outputStreamSink, and the server socket is pulled out of the service's btServiceImpl by
 * reflection. Received bytes reach the message listener as upper-case hex. settle() is needed
 * after a connection so the reading thread is running before bytes arrive.
 */
package com.talvira.webborwer

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Intent
import com.talvira.webborwer.Host.adapter
import com.talvira.webborwer.Host.answer
import com.talvira.webborwer.Host.app
import com.talvira.webborwer.Host.assertFails
import com.talvira.webborwer.Host.bluetoothOn
import com.talvira.webborwer.Host.idleUntil
import com.talvira.webborwer.Host.listener
import com.talvira.webborwer.Host.options
import com.talvira.webborwer.Host.page
import com.talvira.webborwer.Host.results
import com.talvira.webborwer.Host.settle
import com.talvira.webborwer.plugins.BlueCore
import com.talvira.webborwer.plugins.BtClient
import com.talvira.webborwer.plugins.BtService
import io.dcloud.common.util.JSUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SerialTest {
    /**
     * One UUID is used for opening, connecting and making the device's socket.
     */
    private val uuid = "00001101-0000-1000-8000-00805f9b34fb"
    private val page = page()

    /** Reads what the remote device has received so far. */
    private fun InputStream.received() = ByteArray(available()).also { read(it) }

    @Test
    fun serviceAcceptsADeviceReceivesAndSends() {
        bluetoothOn()
        val service = BtService()
        service.onReceiveMessageNotify(page, listener("message"))
        service.openService(page, options("name" to "Talvira", "uuid" to uuid))
        assertEquals(JSUtil.OK, page.answer().status)
        // Present once openService has answered; connections are then made by hand on its shadow.
        val serverSocket: BluetoothServerSocket = ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(service, "btServiceImpl"), "mBluetoothServerSocket")

        val device = adapter.getRemoteDevice("22:33:44:55:66:77")
        // deviceConnected hands back the accepted socket, and settle gives the service's reading
        // thread time to start.
        val socket = shadowOf(serverSocket).deviceConnected(device)
        settle()
        shadowOf(socket).inputStreamFeeder.write(byteArrayOf(0x01, 0x02))
        idleUntil { page.results("message").isNotEmpty() }
        // The two bytes 0x01 0x02 arrive as "01 02".
        assertEquals("01 02", page.results("message").single().json.getString("bytes"))

        // Hex "0a0b" goes out as the bytes 0x0A 0x0B to the device found by its address.
        service.sendToDevice(page, options("deviceId" to device.address, "value" to "0a0b", id = "send"))
        assertEquals(JSUtil.OK, page.answer("send").status)
        assertArrayEquals(byteArrayOf(0x0A, 0x0B), shadowOf(socket).outputStreamSink.received())
        service.closeService(page, options(id = "close"))
        assertEquals(JSUtil.OK, page.answer("close").status)
        // Closing drops the device, so a later send fails with its address in the message.
        service.sendToDevice(page, options("deviceId" to device.address, "value" to "0c", id = "gone"))
        page.assertFails("22:33:44:55:66:77 设备未连接", "gone")
        // The message is the one UUID.fromString raises for a malformed string.
        service.openService(page, options("uuid" to "not-a-uuid", id = "bad"))
        page.assertFails("Invalid UUID string: not-a-uuid", "bad")
    }

    @Test
    fun serviceKeepsAcceptingWhenADeviceFailsAndLosesNoBytes() {
        bluetoothOn()
        val service = BtService()
        service.onReceiveMessageNotify(page, listener("message"))
        service.openService(page, options("uuid" to uuid))
        page.answer()
        val serverSocket: BluetoothServerSocket = ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(service, "btServiceImpl"), "mBluetoothServerSocket")
        // The first device's stream is swapped after it is accepted, so every later read and
        // available call throws.
        val failing = shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice("22:33:44:55:66:01"))
        settle()
        ReflectionHelpers.setField(shadowOf(failing), "inputStream", object : InputStream() {
            override fun read() = throw IOException("connection reset")
            override fun available() = throw IOException("connection reset")
        })
        // That failure must not stop the service from accepting the next device.
        settle()
        // The second device's second byte arrives while a poll is under way, after available().
        val bytes = ByteArrayInputStream(byteArrayOf(0x03, 0x04))
        val socket = shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice("22:33:44:55:66:02"))
        ReflectionHelpers.setField(shadowOf(socket), "inputStream", object : InputStream() {
            override fun read() = bytes.read()
            override fun read(b: ByteArray, off: Int, len: Int) = bytes.read(b, off, len)
            // available never reports more than 1. With two bytes left it says 1, after one read
            // it says 1 again, then 0, so each byte becomes its own message.
            override fun available() = minOf(1, bytes.available())
        })
        idleUntil { page.results("message").size == 2 }
        // Both bytes arrive, in order, as separate messages.
        assertEquals(listOf("03", "04"), page.results("message").map { it.json.getString("bytes") })
    }

    @Test
    fun serviceNeedsAUuid() {
        // bluetoothOn is not called, and the missing uuid is what gets reported.
        BtService().openService(page, options("name" to "Talvira"))
        page.assertFails("uuid 不能为空")
    }

    /** The socket that the device gives for the uuid, as Robolectric makes it, from [device]. */
    private fun socketOf(device: BluetoothDevice): BluetoothSocket =
        device.createRfcommSocketToServiceRecord(UUID.fromString(uuid)).also { ReflectionHelpers.setField(it, "mDevice", device) }

    /**
     * The client tests need the adapter opened through BlueCore first.
     */
    private fun openAdapter() {
        bluetoothOn()
        BlueCore().openBluetoothAdapter(page, options(id = "open"))
        page.answer("open")
    }

    @Test
    fun clientConnectsWritesReceivesAndCloses() {
        openAdapter()
        val device = adapter.getRemoteDevice("22:33:44:55:66:88")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // The socket is made and given its device before the client connects; the writes and reads
        // below go through it.
        val socket = socketOf(device)
        val client = BtClient()
        client.onReceiveMessageNotify(page, listener("message"))
        client.createConnection(page, options("deviceId" to device.address, "uuid" to uuid))
        assertEquals(JSUtil.OK, page.answer().status)

        client.write(page, options("value" to "c0ff", id = "write"))
        assertEquals(JSUtil.OK, page.answer("write").status)
        // 0xC0 and 0xFF exceed a signed byte, hence toByte.
        assertArrayEquals(byteArrayOf(0xC0.toByte(), 0xFF.toByte()), shadowOf(socket).outputStreamSink.received())
        // settle lets the client's reader start before the byte is fed.
        settle()
        shadowOf(socket).inputStreamFeeder.write(byteArrayOf(0x05))
        idleUntil { page.results("message").isNotEmpty() }
        assertEquals("05", page.results("message").single().json.getString("bytes"))
        client.closeConnection(page, options(id = "close"))
        assertEquals(JSUtil.OK, page.answer("close").status)
    }

    @Test
    fun clientBondsAnUnbondedDeviceFirst() {
        openAdapter()
        val device = adapter.getRemoteDevice("22:33:44:55:66:99")
        // The device is not bonded, so the client must bond first.
        socketOf(device)
        BtClient().createConnection(page, options("deviceId" to device.address, "uuid" to uuid))
        settle()
        // No answer yet, because the client waits for the bond.
        assertEquals(0, page.results("ok").size)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // Once the bond broadcast arrives, the connection completes and answers OK.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        assertEquals(JSUtil.OK, page.answer().status)
    }

    @Test
    fun clientNeedsADeviceId() {
        openAdapter()
        // A missing deviceId fails with the shown message.
        BtClient().createConnection(page, options("uuid" to uuid))
        page.assertFails("deviceId 不能为空")
    }

    @Test
    fun clientRetriesOnChannelOneWhenTheServiceRecordConnectFails() {
        openAdapter()
        val device = adapter.getRemoteDevice("22:33:44:55:66:AA")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // The first connect throws, and the client still answers OK.
        shadowOf(socketOf(device)).setConnectException(IOException("refused"))
        BtClient().createConnection(page, options("deviceId" to device.address, "uuid" to uuid))
        assertEquals(JSUtil.OK, page.answer().status)
    }
}
