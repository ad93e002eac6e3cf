/*
 * Drives the BLE peripheral plugin under Robolectric and reads its answers from the page's
 * callback scripts, keyed by the id given in each options call. Init with a name, service UUID,
 * hex service data and a service list must rename the adapter, make exactly one advertising
 * request and build the GATT services. A service lacking a uuid must fail with no advertising. The
 * central's side is played through the shadow GATT server's connect, write and disconnect hooks.
 * Robolectric has no Bluetooth system service, so two helpers put java.lang.reflect.Proxy objects
 * in place of IBluetoothGatt: one records notifications, the other captures the scan response and
 * forwards every call.
 */
package com.talvira.webborwer

import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseData
import android.os.ParcelUuid
import com.talvira.webborwer.Host.adapter
import com.talvira.webborwer.Host.answer
import com.talvira.webborwer.Host.assertFails
import com.talvira.webborwer.Host.bluetoothOn
import com.talvira.webborwer.Host.idleUntil
import com.talvira.webborwer.Host.listener
import com.talvira.webborwer.Host.options
import com.talvira.webborwer.Host.page
import com.talvira.webborwer.Host.results
import com.talvira.webborwer.plugins.BleService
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
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class BleServiceTest {
    private val serviceId = "0000ffe0-0000-1000-8000-00805f9b34fb"
    private val characteristicId = "0000ffe1-0000-1000-8000-00805f9b34fb"
    private val page = page()
    private val peripheral = BleService()

    /**
     * Always turns Bluetooth on before init. The hex string "0a0b" in serviceData is expected back
     * in the scan response as the bytes 0x0A, 0x0B.
     */
    private fun init(vararg services: Map<String, Any?>) {
        bluetoothOn()
        peripheral.init(page, options("bleName" to "Talvira", "serviceUUID" to serviceId, "serviceData" to "0a0b", "services" to services.toList(), id = "init"))
    }

    /** The peripheral's GATT server, which the test's central talks to. */
    private val server: BluetoothGattServer
        get() = ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(peripheral, "mBleServiceImpl"), "gattServer")

    /** The system's Bluetooth service behind the server (Robolectric has none), taking notifications. */
    private fun playBluetoothStack(): List<ByteArray> {
        // The server getter reads the gattServer of the peripheral's current mBleServiceImpl, so
        // this must run after init and only affects that server.
        val sent = mutableListOf<ByteArray>()
        // The interface is looked up by name through reflection rather than referenced directly.
        val gatt = Class.forName("android.bluetooth.IBluetoothGatt")
        // Each sendNotification call records its fifth argument, the value bytes, and reports
        // success; any other method gets null.
        ReflectionHelpers.setField(server, "mService", Proxy.newProxyInstance(gatt.classLoader, arrayOf(gatt)) { _, method, args ->
            if (method.name == "sendNotification") sent.add(args[4] as ByteArray).let { BluetoothStatusCodes.SUCCESS } else null
        })
        ReflectionHelpers.setField(server, "mServerIf", 1)
        return sent
    }

    /** The scan response that the adapter is asked to advertise, once it is asked. */
    private fun recordScanResponse(): () -> AdvertiseData? {
        // Stays null until startAdvertisingSet is called, so the returned reader has to be read
        // after init.
        var scanResponse: AdvertiseData? = null
        val gatt = Class.forName("android.bluetooth.IBluetoothGatt")
        // The shadow's real binder is kept so that each intercepted call is still forwarded, and
        // the shadow advertiser still counts the request.
        val real: Any = ReflectionHelpers.callInstanceMethod(adapter, "getBluetoothGatt")
        // Installed on the adapter's shadow before init runs, since advertising starts inside
        // init.
        ReflectionHelpers.setField(shadowOf(adapter), "ibluetoothGatt", Proxy.newProxyInstance(gatt.classLoader, arrayOf(gatt)) { _, method, args ->
            if (method.name == "startAdvertisingSet") scanResponse = args[2] as AdvertiseData
            // Methods with no arguments pass null args, which the spread cannot take.
            method.invoke(real, *(args ?: emptyArray()))
        })
        return { scanResponse }
    }

    /**
     * One service with one characteristic holding one descriptor; the first test checks that the
     * built characteristic has exactly that one descriptor.
     */
    private val service = mapOf("uuid" to serviceId, "characteristics" to listOf(
        mapOf("uuid" to characteristicId, "properties" to "0", "permissions" to "0",
            "descriptors" to listOf(mapOf("uuid" to "00002902-0000-1000-8000-00805f9b34fb", "permissions" to "0")))))

    @Test
    fun initAdvertisesAndAddsTheServices() {
        // hello answers OK even before init.
        peripheral.hello(page, options(id = "hello"))
        assertEquals(JSUtil.OK, page.results("hello").single().status)
        val scanResponse = recordScanResponse()
        init(service)
        assertEquals(JSUtil.OK, page.answer("init").status)
        assertEquals("Talvira", adapter.name)
        // Exactly one advertising request, not zero and not a retry.
        assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        assertArrayEquals(byteArrayOf(0x0A, 0x0B), scanResponse()!!.serviceData[ParcelUuid.fromString(serviceId)])
        val characteristic = server.getService(java.util.UUID.fromString(serviceId)).getCharacteristic(java.util.UUID.fromString(characteristicId))
        assertEquals(1, characteristic.descriptors.size)
    }

    @Test
    fun aServiceWithoutUuidStopsAdvertisingAndFails() {
        init(mapOf("characteristics" to emptyList<Any>()))
        page.assertFails("service uuid 不能为空", "init")
        // A count of 0 means no advertising request reached the advertiser at all.
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
    }

    @Test
    fun centralConnectsWritesAndIsNotified() {
        // Listeners use the list form and are registered before init, so the connect and write
        // events find them.
        peripheral.onConnectionStateChange(page, listener("connection"))
        peripheral.onCharacteristicWriteRequest(page, listener("write"))
        init(service)
        page.answer("init")
        val central = adapter.getRemoteDevice("12:34:56:78:9A:BC")
        shadowOf(server).notifyConnection(central)
        // Connection events reach the page asynchronously, hence the loop over the main looper.
        idleUntil { page.results("connection").isNotEmpty() }
        assertTrue(page.results("connection").single().json.getBoolean("connected"))

        val characteristic = server.getService(java.util.UUID.fromString(serviceId)).getCharacteristic(java.util.UUID.fromString(characteristicId))
        // Arguments follow the write-request callback: request id 7, not a prepared write,
        // response needed, offset 0, value bytes 0x0A 0x1B.
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 7, characteristic, false, true, 0, byteArrayOf(0x0A, 0x1B))
        idleUntil { page.results("write").isNotEmpty() }
        val write = page.results("write").single().json
        // Written bytes are reported as upper-case hex pairs joined by spaces, so 0x0A, 0x1B
        // becomes "0A 1B".
        assertEquals("0A 1B", write.getString("requestBytes"))
        assertEquals(7, write.getInt("requestId"))
        // The peripheral sends one response, and it echoes the written value.
        assertArrayEquals(byteArrayOf(0x0A, 0x1B), shadowOf(server).responses.single())

        // Installed only now, after init created the server, and before notify.
        val sent = playBluetoothStack()
        peripheral.notify(page, options("deviceId" to central.address, "serviceId" to serviceId, "characteristicId" to characteristicId, "value" to "0c0d", id = "notify"))
        assertEquals(JSUtil.OK, page.answer("notify").status)
        assertArrayEquals(byteArrayOf(0x0C, 0x0D), sent.single())
        // An address that never connected fails with the shown message instead of notifying.
        peripheral.notify(page, options("deviceId" to "12:34:56:78:9A:00", "serviceId" to serviceId, "characteristicId" to characteristicId, "value" to "0c", id = "stranger"))
        page.assertFails("没有连接这个设备", "stranger")

        shadowOf(server).notifyDisconnection(central)
        // The disconnect adds a second connection event, whose connected flag is false.
        idleUntil { page.results("connection").size == 2 }
        assertFalse(page.results("connection").last().json.getBoolean("connected"))
        peripheral.stopBluetoothLeAdvertiser(page, options(id = "stop"))
        assertEquals(JSUtil.OK, page.answer("stop").status)
        peripheral.clearAndCloseServices(page, options(id = "close"))
        assertEquals(JSUtil.OK, page.answer("close").status)
    }
}
