package com.talvira.webborwer.plugins.bt.wrapper

import android.bluetooth.BluetoothSocket

/**
 * The retry after a failed native connect: a second RFCOMM socket to the same remote device on
 * channel 1, made through the device's hidden createRfcommSocket(int).
 */
class FallbackBluetoothSocket(socket: BluetoothSocket?) : NativeBluetoothSocket(
    socket!!.remoteDevice.let { device ->
        device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 1) as BluetoothSocket
    }
)
