/*
 * Robolectric tests of BleClient and BlueCore against a shadowed GATT device. They cover
 * connecting, listing and closing, service and characteristic discovery, written packets, reads,
 * notifications, and the failures for a missing deviceId, an unconnected device and no BLE
 * support. Each instance builds one primary service whose single characteristic can be read,
 * written and notified and carries a configuration descriptor. connect turns Bluetooth on, opens
 * the adapter, listens for connection changes, asks the client to connect, then makes the shadow
 * GATT report the connection. Results are read back from the page by callback id.
 */
package com.talvira.webborwer

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.pm.PackageManager
import com.clj.fastble.BleManager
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
import com.talvira.webborwer.plugins.BleClient
import com.talvira.webborwer.plugins.BlueCore
import io.dcloud.common.util.JSUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BleClientTest {
    /**
     * Each test runs on a new instance, so the counter gives each one its own address, such as
     * AA:BB:CC:DD:EE:01 for the first.
     */
    private val mac = "AA:BB:CC:DD:EE:%02X".format(++connections)
    private val serviceId = "0000fff0-0000-1000-8000-00805f9b34fb"
    private val characteristicId = "0000fff1-0000-1000-8000-00805f9b34fb"
    private val service = BluetoothGattService(UUID.fromString(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val characteristic = BluetoothGattCharacteristic(UUID.fromString(characteristicId),
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val page = page()
    private val client = BleClient()
    private val core = BlueCore()

    companion object {
        /** BleManager outlives a test, as it outlives an activity: each test connects its own device. */
        private var connections = 0
    }

    init {
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a central
        // writes to turn notifications on.
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(characteristic)
    }

    /** Connects the device, which plays a GATT server with [service]. */
    private fun connect(): BluetoothGatt {
        bluetoothOn()
        core.openBluetoothAdapter(page, options(id = "open"))
        page.answer("open")
        core.onConnectionStateChange(page, options(id = "connection"))
        settle()
        client.createBLEConnection(page, options("deviceId" to mac, id = "connect"))
        val device = adapter.getRemoteDevice(mac)
        // The client opens its GATT asynchronously, so this waits for the shadow device to hold
        // one before driving it.
        idleUntil { shadowOf(device).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(device).bluetoothGatts.single()
        // Added before the connection is reported, so the service is in place whenever the client
        // discovers services.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(mac)
        // The connection listener's first result is the sign that the connection is through.
        idleUntil { page.results("connection").isNotEmpty() }
        return gatt
    }

    @Test
    fun connectListAndCloseABleDevice() {
        connect()
        assertEquals(JSUtil.OK, page.results("connect").single().status)
        val connected = page.results("connection").last().json
        assertEquals(mac, connected.getString("deviceId"))
        assertTrue(connected.getBoolean("isConnected"))
        assertTrue(connected.getBoolean("ble"))
        core.getConnectedBluetoothDevices(page, options(id = "list"))
        assertTrue(page.answer("list").json.getJSONArray("devices").toString().contains(mac))

        client.closeBLEConnection(page, options("deviceId" to mac, id = "close"))
        // Closing gives two results: the close answer and a second connection event reporting the
        // disconnect.
        idleUntil { page.results("close").isNotEmpty() && page.results("connection").size == 2 }
        assertEquals(JSUtil.OK, page.results("close").single().status)
        assertFalse(page.results("connection").last().json.getBoolean("isConnected"))
        assertFalse(BleManager.getInstance().isConnected(mac))
    }

    @Test
    fun servicesAndCharacteristicsWithTheirFlags() {
        connect()
        client.getBLEDeviceServices(page, options("deviceId" to mac))
        val services = page.answer().json.getJSONArray("services").getJSONObject(0)
        assertEquals(serviceId, services.getString("uuid"))
        assertTrue(services.getBoolean("isPrimary"))
        client.getBLEDeviceCharacteristics(page, options("deviceId" to mac, "serviceId" to serviceId, id = "characteristics"))
        val found = page.answer("characteristics").json.getJSONArray("characteristics").getJSONObject(0)
        assertEquals(characteristicId, found.getString("uuid"))
        val flags = found.getJSONObject("properties")
        // The flags mirror the properties given to the characteristic above: read, write and
        // notify set, indicate not.
        assertEquals(listOf(true, true, true, false), listOf("read", "write", "notify", "indicate").map { flags.getBoolean(it) })
    }

    @Test
    fun writeInPacketsReadAndNotify() {
        val gatt = connect()
        // Bytes 1 to 25 as 50 lower-case hex characters.
        val value = (1..25).joinToString("") { "%02x".format(it) }
        client.writeBLECharacteristicValue(page, options("deviceId" to mac, "serviceId" to serviceId, "characteristicId" to characteristicId, "value" to value, id = "write"))
        idleUntil { page.results("write").isNotEmpty() && page.results("write.done").isNotEmpty() }
        // With 20-byte packets, 25 bytes go out as 20 and 5, so the last write the shadow saw is
        // bytes 21 to 25.
        assertArrayEquals(byteArrayOf(21, 22, 23, 24, 25), shadowOf(gatt).latestWrittenBytes)
        settle()
        // The write result echoes the whole value in upper case, and write.done arrives once for
        // all packets.
        assertEquals(value.uppercase(), page.results("write").single().json.getString("value"))
        assertEquals(1, page.results("write.done").size)

        characteristic.value = byteArrayOf(0x0A, 0x1B)
        client.readBLECharacteristicValue(page, options("deviceId" to mac, "serviceId" to serviceId, "characteristicId" to characteristicId, id = "read"))
        // A read answers with upper-case hex bytes joined by spaces.
        assertEquals("0A 1B", page.answer("read").json.getString("value"))

        client.onBLECharacteristicValueChange(page, listener("change"))
        // Lets the shadow GATT accept notification setup for this characteristic, which the next
        // call requests.
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        client.notifyBLECharacteristicValueChange(page, options("deviceId" to mac, "serviceId" to serviceId, "characteristicId" to characteristicId, id = "notify"))
        assertEquals(JSUtil.OK, page.answer("notify").status)
        characteristic.value = byteArrayOf(0x7F)
        // Calls the client's GATT callback as an arriving notification would, with the
        // characteristic now holding 7F.
        @Suppress("DEPRECATION")
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        idleUntil { page.results("change").isNotEmpty() }
        assertEquals("7F", page.results("change").single().json.getString("value"))
    }

    @Test
    fun operationsFailWithoutDeviceConnectionOrBleSupport() {
        bluetoothOn()
        // Without deviceId the write fails before any Bluetooth work.
        client.writeBLECharacteristicValue(page, options("serviceId" to serviceId, "characteristicId" to characteristicId, "value" to "01", id = "noId"))
        page.assertFails("deviceId 不能为空", "noId")
        // No test connects this address, so the read fails with the not-connected message.
        client.readBLECharacteristicValue(page, options("deviceId" to "AA:BB:CC:DD:EE:FF", "serviceId" to serviceId, "characteristicId" to characteristicId, id = "gone"))
        page.assertFails("AA:BB:CC:DD:EE:FF 设备未连接", "gone")
        // BLE support is taken away last, so the checks above fail for their own reasons.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        client.getBLEDeviceServices(page, options("deviceId" to mac, id = "unsupported"))
        idleUntil { page.results("unsupported").isNotEmpty() }
        // The first result is the unsupported failure.
        assertEquals("蓝牙不支持", page.results("unsupported").first().json.getString("message"))
    }
}
