// Replacement for the FastBle library (com.clj.fastble), which no registry here serves: only the
// members this app calls, written from its callers, on android.bluetooth.
package com.clj.fastble.callback

import com.clj.fastble.exception.BleException

/**
 * Hears each packet written: the packet's number (from 1), the packet count and the packet.
 */
abstract class BleWriteCallback {
    abstract fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?)

    abstract fun onWriteFailure(exception: BleException?)
}
