// Replacement for the FastBle library (com.clj.fastble), which no registry here serves: only the
// members this app calls, written from its callers, on android.bluetooth.
package com.clj.fastble.callback

import com.clj.fastble.exception.BleException

abstract class BleReadCallback {
    abstract fun onReadSuccess(data: ByteArray?)

    abstract fun onReadFailure(exception: BleException?)
}
