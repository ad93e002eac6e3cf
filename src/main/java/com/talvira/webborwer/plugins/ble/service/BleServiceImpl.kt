/*
 * Runs the phone as a BLE peripheral. init opens a GATT server on an enabled adapter. addServices
 * queues framework services built from the info models, and each onServiceAdded pulls the next
 * one, because the server takes one add at a time. The server callback tracks connected centrals
 * and hands connections and writes to the BlePeripheralCallback, which must be set beforehand.
 * Calls through adapter or gattServer are skipped until init has run.
 */
package com.talvira.webborwer.plugins.ble.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import com.talvira.webborwer.plugins.ble.service.model.BluetoothGattServiceInfo
import com.talvira.webborwer.tool.Logger
import java.util.UUID

/**
 * The BLE peripheral: a GATT server with the services described by the page, advertised by name
 * and service UUID.
 */
class BleServiceImpl(private val context: Context) {
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Set by init and null until then; startBluetoothLeAdvertiser returns at once without it.
     */
    private var adapter: BluetoothAdapter? = null
    private var gattServer: BluetoothGattServer? = null
    private var blePeripheralCallback: BlePeripheralCallback? = null
    private var onAdvertiseStarted: (() -> Unit)? = null

    /** The services waiting to be added: a server adds one at a time. */
    private val servicesToAdd = ArrayDeque<BluetoothGattService>()

    /** The centrals connected now. */
    val deviceArrayList = ArrayList<BluetoothDevice>()

    /**
     * One instance lives as long as the object, because stopAdvertising must be given the same
     * callback that started advertising.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            onAdvertiseStarted?.invoke()
        }

        // A failure is only logged with its error code; onAdvertiseStarted does not run.
        override fun onStartFailure(errorCode: Int) {
            Logger.log(this@BleServiceImpl, "开启广播失败:$errorCode")
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The contains check keeps each device in the list once, even if the connected
                // state is reported twice.
                if (!deviceArrayList.contains(device)) deviceArrayList.add(device)
            } else {
                // Any other state counts as gone; removing a device that is not in the list
                // changes nothing.
                deviceArrayList.remove(device)
            }
            blePeripheralCallback?.onConnectionStateChange(device, status, newState)
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            blePeripheralCallback?.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)
            // When the central asked for a response, the same offset and bytes are echoed back
            // with GATT_SUCCESS, after the peripheral callback has seen the write.
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }
        }

        // The status is not checked, so a service that fails to add does not stop the rest of the
        // queue.
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            addNextService()
        }
    }

    fun setBlePeripheralCallback(callback: BlePeripheralCallback) {
        blePeripheralCallback = callback
    }

    /** The block runs once advertising has started. */
    fun setAdvertiseCallback(block: () -> Unit) {
        onAdvertiseStarted = block
    }

    /** Answers whether the adapter is on and the GATT server is open. */
    fun init(): Boolean {
        adapter = bluetoothManager.adapter
        // The safe call and != true also reject a device with no adapter at all, leaving
        // gattServer null.
        if (adapter?.isEnabled != true) return false
        gattServer = bluetoothManager.openGattServer(context, serverCallback)
        return gattServer != null
    }

    /**
     * Advertises the name and the service UUID; the data goes out as the service's data in the
     * scan response, as the advertisement has no room for both.
     */
    fun startBluetoothLeAdvertiser(name: String, data: ByteArray, serviceUuid: UUID) {
        val adapter = adapter ?: return
        // The adapter's own name is changed, since setIncludeDeviceName below advertises whatever
        // the adapter is called.
        adapter.name = name
        // Connectable so that centrals can reach the GATT server; a timeout of 0 keeps advertising
        // until it is stopped.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        val advertiseData = AdvertiseData.Builder()
            .setIncludeDeviceName(true)
            .addServiceUuid(ParcelUuid(serviceUuid))
            .build()
        val scanResponse = AdvertiseData.Builder()
            .addServiceData(ParcelUuid(serviceUuid), data)
            .build()
        // The advertiser is null while Bluetooth is off or where LE advertising is not supported,
        // and then nothing starts; the outcome arrives in advertiseCallback.
        adapter.bluetoothLeAdvertiser?.startAdvertising(settings, advertiseData, scanResponse, advertiseCallback)
    }

    fun stopBluetoothLeAdvertiser() {
        adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
    }

    /**
     * A null characteristic or descriptor list leaves that level empty. All services are queued
     * before the first add, which starts the chain that onServiceAdded drives.
     */
    fun addServices(services: List<BluetoothGattServiceInfo>) {
        services.forEach { info ->
            val service = BluetoothGattService(info.uuid, info.serviceType)
            info.characteristicInfos?.forEach { characteristicInfo ->
                val characteristic = BluetoothGattCharacteristic(characteristicInfo.uuid, characteristicInfo.properties, characteristicInfo.permissions)
                characteristicInfo.bluetoothGattDescriptorInfos?.forEach {
                    characteristic.addDescriptor(BluetoothGattDescriptor(it.uuid, it.permissions))
                }
                service.addCharacteristic(characteristic)
            }
            servicesToAdd.add(service)
        }
        addNextService()
    }

    private fun addNextService() {
        servicesToAdd.removeFirstOrNull()?.let { gattServer?.addService(it) }
    }

    /**
     * The queue is emptied first, so an onServiceAdded that still arrives finds nothing more to
     * add.
     */
    fun clearAndCloseServices() {
        servicesToAdd.clear()
        gattServer?.clearServices()
        gattServer?.close()
        gattServer = null
        deviceArrayList.clear()
    }

    fun getCharacteristic(serviceUuid: UUID, characteristicUuid: UUID): BluetoothGattCharacteristic? =
        gattServer?.getService(serviceUuid)?.getCharacteristic(characteristicUuid)

    /** Sets the value and notifies that central; answers whether the notification went out. */
    fun notify(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, bytes: ByteArray): Boolean {
        // The notification carries the characteristic's stored value, hence the assignment first.
        // false asks for a notification rather than an indication, and the result is also false
        // when no server is open.
        characteristic.value = bytes
        return gattServer?.notifyCharacteristicChanged(device, characteristic, false) == true
    }
}
