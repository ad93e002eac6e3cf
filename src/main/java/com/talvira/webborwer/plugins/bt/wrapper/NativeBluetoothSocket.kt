/*
 * Passes each BluetoothSocketWrapper member straight to the wrapped socket; it is open so that
 * FallbackBluetoothSocket can reuse it for the socket it creates.
 */
package com.talvira.webborwer.plugins.bt.wrapper

import android.bluetooth.BluetoothSocket

/**
 * The socket as it is.
 */
open class NativeBluetoothSocket(private val socket: BluetoothSocket) : BluetoothSocketWrapper {
    override val inputStream
        get() = socket.inputStream
    override val outputStream
        get() = socket.outputStream
    override val underlyingSocket
        get() = socket

    override fun connect() = socket.connect()

    override fun close() = socket.close()
}
