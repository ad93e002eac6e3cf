// Replacement for the FastBle library (com.clj.fastble), which no registry here serves: only the
// members this app calls, written from its callers, on android.bluetooth.
package com.clj.fastble.scan

/**
 * Scan and connect rules: autoConnect for connectGatt, and the scan time-out in milliseconds.
 */
class BleScanRuleConfig private constructor(val autoConnect: Boolean, val scanTimeOut: Long) {
    class Builder {
        private var autoConnect = false
        private var scanTimeOut = 0L

        fun setAutoConnect(autoConnect: Boolean) = apply { this.autoConnect = autoConnect }

        fun setScanTimeOut(scanTimeOut: Long) = apply { this.scanTimeOut = scanTimeOut }

        fun build() = BleScanRuleConfig(autoConnect, scanTimeOut)
    }
}
