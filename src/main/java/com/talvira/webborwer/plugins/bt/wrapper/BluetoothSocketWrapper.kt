package com.talvira.webborwer.plugins.bt.wrapper

import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * A Bluetooth socket as RxBluetoothSocket uses it, whichever way it was made.
 */
interface BluetoothSocketWrapper {
    val inputStream: InputStream
    val outputStream: OutputStream
    val underlyingSocket: BluetoothSocket

    @Throws(IOException::class)
    fun connect()

    @Throws(IOException::class)
    fun close()
}
