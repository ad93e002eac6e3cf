/*
 * Checks the adapter plugin against Robolectric's shadow adapter. Opening enables Bluetooth, and
 * changes in state, discovery, connection and bond reach listeners registered with the options
 * form. A closed adapter refuses requests. Devices are found along two paths, the single LE scan
 * callback and the ACTION_FOUND broadcast, and both must land in one list. Each listener
 * registration is followed by settle(), which gives subscriptions made on other threads time to
 * take hold before a broadcast is sent; a broadcast sent earlier could be lost.
 */
package com.talvira.webborwer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.talvira.webborwer.Host.adapter
import com.talvira.webborwer.Host.answer
import com.talvira.webborwer.Host.app
import com.talvira.webborwer.Host.assertFails
import com.talvira.webborwer.Host.bluetoothOn
import com.talvira.webborwer.Host.denyPermissionDialog
import com.talvira.webborwer.Host.idleUntil
import com.talvira.webborwer.Host.options
import com.talvira.webborwer.Host.page
import com.talvira.webborwer.Host.results
import com.talvira.webborwer.Host.settle
import com.talvira.webborwer.plugins.BlueCore
import io.dcloud.common.util.JSUtil
import io.dcloud.feature.internal.sdk.SDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlueCoreTest {
    private val page = page()
    private val core = BlueCore()

    /** The page's last event on listener [id], once it has one. */
    private fun SDK.Page.event(id: String) = idleUntil { results(id).isNotEmpty() }.let { results(id).last().json }

    /**
     * Opens with Bluetooth on and location granted, waits for the OK, and settles so that later
     * listeners and broadcasts meet a running adapter.
     */
    private fun open() {
        bluetoothOn()
        core.openBluetoothAdapter(page, options(id = "open"))
        assertEquals(JSUtil.OK, page.answer("open").status)
        settle()
    }

    @Test
    fun openTurnsTheAdapterOnAndCloseAnswers() {
        bluetoothOn()
        // Starts disabled, so the assertion below shows that open itself enabled the adapter.
        shadowOf(adapter).setEnabled(false)
        core.onBluetoothAdapterStateChange(page, options(id = "state"))
        core.openBluetoothAdapter(page, options())
        assertEquals(JSUtil.OK, page.answer().status)
        assertTrue(adapter.isEnabled)
        settle()
        // A STATE_OFF broadcast must turn into an event whose available flag is false.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertFalse(page.event("state").getBoolean("available"))
        core.closeBluetoothAdapter(page, options(id = "close"))
        assertEquals(JSUtil.OK, page.answer("close").status)
        // After close, requests fail with the message below instead of answering.
        core.getBluetoothDevices(page, options(id = "closed"))
        page.assertFails("蓝牙没打开", "closed")
    }

    @Test
    fun openFailsWithoutLocationPermission() {
        // bluetoothOn is not called here, so location is not granted, and the dialog bridge
        // reports back without granting it.
        denyPermissionDialog()
        core.openBluetoothAdapter(page, options())
        page.assertFails("没有权限，无法使用蓝牙")
    }

    @Test
    fun discoveryReportsAndListsTheDevicesFound() {
        open()
        core.onBluetoothAdapterStateChange(page, options(id = "state"))
        core.onBluetoothDeviceFound(page, options(id = "found"))
        settle()
        core.startBluetoothDevicesDiscovery(page, options(id = "start"))
        assertEquals(JSUtil.OK, page.answer("start").status)
        assertTrue(adapter.isDiscovering)
        // Starting discovery also raises a state event with discovering true.
        assertTrue(page.event("state").getBoolean("discovering"))

        val device = adapter.getRemoteDevice("11:22:33:44:55:66")
        // The name is set on the shadow so the found event can carry it.
        shadowOf(device).setName("Sensor")
        // Feeds the plugin's one registered LE callback a device, an RSSI of -40 and a short scan
        // record.
        shadowOf(adapter).singleLeScanCallback.onLeScan(device, -40, byteArrayOf(2, 1, 6))
        assertEquals("Sensor", page.event("found").getJSONArray("devices").getJSONObject(0).getString("name"))
        val classic = adapter.getRemoteDevice("11:22:33:44:55:77")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic))
        // Two found events, one per discovery path.
        idleUntil { page.results("found").size == 2 }
        core.getBluetoothDevices(page, options(id = "list"))
        val devices = page.answer("list").json.getJSONArray("devices")
        // Listed in the order found: the LE device first, then the classic one.
        assertEquals(listOf("11:22:33:44:55:66", "11:22:33:44:55:77"), (0 until devices.length()).map { devices.getJSONObject(it).getString("deviceId") })

        core.stopBluetoothDevicesDiscovery(page, options(id = "stop"))
        assertEquals(JSUtil.OK, page.answer("stop").status)
        assertFalse(adapter.isDiscovering)
        // Stopping must also unregister the LE scan callback.
        assertTrue(shadowOf(adapter).leScanCallbacks.isEmpty())
    }

    @Test
    fun connectionAndBondChangesReachTheirListeners() {
        open()
        core.onConnectionStateChange(page, options(id = "connection"))
        core.onBondStateChange(page, options(id = "bond"))
        settle()
        val device = adapter.getRemoteDevice("11:22:33:44:55:88")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        val connection = page.event("connection")
        assertEquals("11:22:33:44:55:88", connection.getString("deviceId"))
        assertTrue(connection.getBoolean("isConnected"))
        // An ACL broadcast is a classic connection, so ble is false.
        assertFalse(connection.getBoolean("ble"))
        // The bond state is set on the shadow as well as given as the extra in the broadcast.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        assertTrue(page.event("bond").getBoolean("isBonded"))
    }
}
