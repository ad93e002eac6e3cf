// Replacement for the FastBle library (com.clj.fastble), which no registry here serves: only the
// members this app calls, written from its callers, on android.bluetooth.
package com.clj.fastble

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.exception.GattException
import com.clj.fastble.scan.BleScanRuleConfig
import java.util.UUID

/**
 * BLE central: connects GATT links, then reads, writes (in packets) and notifies by UUID. Results
 * reach the callbacks on the main thread.
 */
class BleManager private constructor() {
    private var context: Application? = null
    var bluetoothAdapter: BluetoothAdapter? = null
        private set
    private var log = false
    /**
     * Starts at 0 and takes any value here. FastBle starts at 20 and ignores a value below 1. Left
     * at 0, write throws an IllegalArgumentException from step 0 before sending anything.
     */
    private var splitWriteNum = 0
    /**
     * Starts at 0 here, where FastBle starts at 10000 ms. Unless it is set, the time-out that
     * connect posts runs as soon as the main thread reaches it and gives up any link not yet
     * connected.
     */
    private var connectOverTime = 0L
    /**
     * Starts at 0 here, where FastBle starts at 5000 ms. Unless it is set, each awaited read,
     * write or descriptor write times out as soon as the main thread reaches its Pending, unless
     * the answer came first.
     */
    var operateTimeout = 0
    private var scanRuleConfig = BleScanRuleConfig.Builder().build()
    private val main = Handler(Looper.getMainLooper())

    /** The links by MAC address, while connecting and once connected. */
    private val connections = LinkedHashMap<String, Connection>()

    fun init(app: Application) {
        context = app
        bluetoothAdapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    }

    fun enableLog(enable: Boolean) = apply { log = enable }

    /** Reconnecting is not done here: the app asks for no retries. */
    fun setReConnectCount(count: Int, interval: Long) = this

    fun setSplitWriteNum(num: Int) = apply { splitWriteNum = num }

    fun setConnectOverTime(time: Long) = apply { connectOverTime = time }

    fun initScanRule(config: BleScanRuleConfig) {
        scanRuleConfig = config
    }

    fun isBlueEnable() = bluetoothAdapter?.isEnabled == true

    fun isSupportBle() = context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == true

    val allConnectedDevice: List<BleDevice>
        get() = connections.values.filter { it.connected }.map { it.bleDevice }

    fun isConnected(mac: String) = connections[mac]?.connected == true

    /**
     * Here a disabled adapter is not checked before connecting. FastBle reports onConnectFail at
     * once and returns null when Bluetooth is not enabled.
     */
    fun connect(mac: String, callback: BleGattCallback): BluetoothGatt? {
        val device = bluetoothAdapter?.getRemoteDevice(mac)
        if (device == null) {
            callback.onConnectFail(null, BleException("no Bluetooth adapter to connect $mac with"))
            return null
        }
        val connection = Connection(BleDevice(device), callback)
        connections[mac] = connection
        callback.onStartConnect()
        connection.gatt = device.connectGatt(context, scanRuleConfig.autoConnect, connection)
        main.postDelayed(connection.timeout, connectOverTime)
        return connection.gatt
    }

    fun disconnect(bleDevice: BleDevice) {
        connections[bleDevice.mac]?.let {
            it.active = true
            it.gatt?.disconnect()
        }
    }

    /**
     * Throws when no link is known for the MAC, including one torn down after a disconnect.
     * FastBle returns null in that case.
     */
    fun getBluetoothGatt(bleDevice: BleDevice): BluetoothGatt = connections[bleDevice.mac]?.gatt
        ?: throw IllegalStateException("${bleDevice.mac} is not connected")

    fun getBluetoothGattServices(bleDevice: BleDevice): List<BluetoothGattService> =
        connections[bleDevice.mac]?.gatt?.services ?: emptyList()

    fun getBluetoothGattCharacteristics(service: BluetoothGattService): List<BluetoothGattCharacteristic> =
        service.characteristics

    fun read(bleDevice: BleDevice, uuidService: String, uuidRead: String, callback: BleReadCallback) {
        val (connection, characteristic) = find(bleDevice, uuidService, uuidRead)
            ?: return callback.onReadFailure(BleException("no characteristic $uuidRead in service $uuidService on a connected ${bleDevice.mac}"))
        connection.await("read:${characteristic.uuid}", callback::onReadFailure) { callback.onReadSuccess(it) }
        connection.gatt?.readCharacteristic(characteristic)
    }

    /**
     * Sends the data in packets of the split size, one after another, each reported as it is written.
     */
    fun write(bleDevice: BleDevice, uuidService: String, uuidWrite: String, data: ByteArray?, callback: BleWriteCallback) {
        val (connection, characteristic) = find(bleDevice, uuidService, uuidWrite)
            ?: return callback.onWriteFailure(BleException("no characteristic $uuidWrite in service $uuidService on a connected ${bleDevice.mac}"))
        val bytes = data ?: ByteArray(0)
        if (bytes.isEmpty()) return callback.onWriteFailure(BleException("nothing to write to $uuidWrite"))
        val packets = (bytes.indices step splitWriteNum).map { bytes.copyOfRange(it, minOf(it + splitWriteNum, bytes.size)) }
        fun send(index: Int) {
            connection.await("write:${characteristic.uuid}", callback::onWriteFailure) {
                callback.onWriteSuccess(index + 1, packets.size, packets[index])
                if (index + 1 < packets.size) send(index + 1)
            }
            characteristic.value = packets[index]
            connection.gatt?.writeCharacteristic(characteristic)
        }
        send(0)
    }

    /**
     * Enables notification on the characteristic and on its client configuration descriptor (or,
     * with useCharacteristicDescriptor, the descriptor with the characteristic's own UUID).
     */
    fun notify(
        bleDevice: BleDevice,
        uuidService: String,
        uuidNotify: String,
        useCharacteristicDescriptor: Boolean,
        callback: BleNotifyCallback
    ) {
        val (connection, characteristic) = find(bleDevice, uuidService, uuidNotify)
            ?: return callback.onNotifyFailure(BleException("no characteristic $uuidNotify in service $uuidService on a connected ${bleDevice.mac}"))
        val descriptor = characteristic.getDescriptor(if (useCharacteristicDescriptor) characteristic.uuid else CLIENT_CONFIG)
        if (connection.gatt?.setCharacteristicNotification(characteristic, true) != true || descriptor == null) {
            return callback.onNotifyFailure(BleException("could not turn on notification of $uuidNotify"))
        }
        val key = characteristic.uuid.toString()
        connection.notifyCallbacks[key] = callback
        connection.await("descriptor:$key", {
            connection.notifyCallbacks.remove(key)
            callback.onNotifyFailure(it)
        }) { callback.onNotifySuccess() }
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        connection.gatt?.writeDescriptor(descriptor)
    }

    fun stopNotify(bleDevice: BleDevice, uuidService: String, uuidNotify: String): Boolean {
        val (connection, characteristic) = find(bleDevice, uuidService, uuidNotify) ?: return false
        val gatt = connection.gatt ?: return false
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIG) ?: return false
        descriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        return gatt.setCharacteristicNotification(characteristic, false) && gatt.writeDescriptor(descriptor)
    }

    /** The client configuration descriptor holds notify and indicate alike: turning it off stops both. */
    fun stopIndicate(bleDevice: BleDevice, uuidService: String, uuidIndicate: String) =
        stopNotify(bleDevice, uuidService, uuidIndicate)

    fun removeConnectGattCallback(bleDevice: BleDevice) {
        connections[bleDevice.mac]?.gattCallback = null
    }

    /** No RSSI is read here, so there is no RSSI callback to remove. */
    fun removeRssiCallback(bleDevice: BleDevice) {
    }

    /**
     * Notify, read and write callbacks are keyed by the characteristic's UUID in lower-case
     * canonical form, so a UUID given in upper case here, or to removeReadCallback or
     * removeWriteCallback, removes nothing. FastBle keys them by the string as given, so the same
     * string always matches.
     */
    fun removeNotifyCallback(bleDevice: BleDevice, uuidNotify: String) {
        connections[bleDevice.mac]?.notifyCallbacks?.remove(uuidNotify)
    }

    fun removeIndicateCallback(bleDevice: BleDevice, uuidIndicate: String) = removeNotifyCallback(bleDevice, uuidIndicate)

    fun removeReadCallback(bleDevice: BleDevice, uuidRead: String) {
        connections[bleDevice.mac]?.forget("read:$uuidRead")
    }

    fun removeWriteCallback(bleDevice: BleDevice, uuidWrite: String) {
        connections[bleDevice.mac]?.forget("write:$uuidWrite")
    }

    private fun find(bleDevice: BleDevice, uuidService: String, uuidCharacteristic: String): Pair<Connection, BluetoothGattCharacteristic>? {
        val connection = connections[bleDevice.mac]?.takeIf { it.connected } ?: return null
        val characteristic = runCatching {
            connection.gatt?.getService(UUID.fromString(uuidService))?.getCharacteristic(UUID.fromString(uuidCharacteristic))
        }.getOrNull() ?: return null
        return connection to characteristic
    }

    /** Runs on the main thread: now when already there, else posted. */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    private inner class Connection(val bleDevice: BleDevice, var gattCallback: BleGattCallback?) : BluetoothGattCallback() {
        var gatt: BluetoothGatt? = null
        var connected = false
        var active = false
        val notifyCallbacks = HashMap<String, BleNotifyCallback>()
        private val pending = HashMap<String, Pending>()

        /** Gives up a connection that has not reached services discovered in the connect-over time. */
        val timeout = Runnable {
            if (!connected && connections[bleDevice.mac] === this) {
                connections.remove(bleDevice.mac)
                gatt?.close()
                gattCallback?.onConnectFail(bleDevice, BleException("${bleDevice.mac} not connected within $connectOverTime ms"))
            }
        }

        /** An operation waiting for its answer; run, it has timed out. */
        inner class Pending(val key: String, val fail: (BleException) -> Unit, val answer: (ByteArray?) -> Unit) : Runnable {
            override fun run() {
                pending.remove(key)
                fail(BleException("no answer to $key within $operateTimeout ms"))
            }
        }

        fun await(key: String, fail: (BleException) -> Unit, answer: (ByteArray?) -> Unit) {
            forget(key)
            Pending(key, fail, answer).also {
                pending[key] = it
                main.postDelayed(it, operateTimeout.toLong())
            }
        }

        fun forget(key: String) {
            pending.remove(key)?.let { main.removeCallbacks(it) }
        }

        private fun answer(key: String, status: Int, value: ByteArray?) = onMain {
            val it = pending.remove(key) ?: return@onMain
            main.removeCallbacks(it)
            if (status == BluetoothGatt.GATT_SUCCESS) it.answer(value) else it.fail(GattException(status))
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = onMain {
            if (log) Log.i("BleManager", "${bleDevice.mac} status $status state $newState")
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) Log.w("BleManager", "${bleDevice.mac} discoverServices not started")
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && connections[bleDevice.mac] === this) {
                connections.remove(bleDevice.mac)
                main.removeCallbacks(timeout)
                gatt.close()
                if (connected) {
                    connected = false
                    gattCallback?.onDisConnected(active, bleDevice, gatt, status)
                } else {
                    gattCallback?.onConnectFail(bleDevice, GattException(status))
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = onMain {
            if (connections[bleDevice.mac] !== this || connected) return@onMain
            if (status == BluetoothGatt.GATT_SUCCESS) {
                main.removeCallbacks(timeout)
                connected = true
                gattCallback?.onConnectSuccess(bleDevice, gatt, status)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            answer("read:${characteristic.uuid}", status, characteristic.value)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            answer("read:${characteristic.uuid}", status, value)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            answer("write:${characteristic.uuid}", status, characteristic.value)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            answer("descriptor:${descriptor.characteristic.uuid}", status, descriptor.value)

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            changed(characteristic, characteristic.value)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
            changed(characteristic, value)

        private fun changed(characteristic: BluetoothGattCharacteristic, value: ByteArray?) = onMain {
            notifyCallbacks[characteristic.uuid.toString()]?.onCharacteristicChanged(value)
        }
    }

    companion object {
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val instance = BleManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
