/*
 * Defines the events a GATT server side passes on. These are connection state changes of a remote
 * device, and characteristic write requests with request id, offset, prepared-write and
 * response-needed flags, and the written bytes.
 */
package com.talvira.webborwer.plugins.ble.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic

interface BlePeripheralCallback {

    /**
     * 连接状态改变回调
     * @param device [BluetoothDevice]
     * @param status 连接状态， 成功时为BluetoothGatt.GATT_SUCCESS
     * @param newState 断开后新状态。
     */
    fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int)

    fun onCharacteristicWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        requestBytes: ByteArray
    )
}
