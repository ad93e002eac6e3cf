// Replacement for the FastBle library (com.clj.fastble), which no registry here serves: only the
// members this app calls, written from its callers, on android.bluetooth.
package com.clj.fastble.exception

/**
 * Why a BLE operation failed.
 */
open class BleException(val description: String) : Exception(description)
