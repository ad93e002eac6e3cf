// Replacement for the FastBle library (com.clj.fastble), which no registry here serves: only the
// members this app calls, written from its callers, on android.bluetooth.
package com.clj.fastble.exception

/**
 * A GATT operation answered with a status other than success.
 */
class GattException(val gattStatus: Int) : BleException("GATT operation failed with status $gattStatus")
