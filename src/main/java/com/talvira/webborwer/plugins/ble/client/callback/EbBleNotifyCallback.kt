/*
 * Passes FastBle notify events to two BlueCallback targets. The subscribe outcome goes to
 * callback, which gets success() or fail() and then complete(). Each changed value goes to
 * changeValueCallback as a map of the device, service and characteristic ids plus the payload as a
 * hex string.
 */
package com.talvira.webborwer.plugins.ble.client.callback

import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.talvira.webborwer.plugins.helper.BlueCallback

class EbBleNotifyCallback(
    private val deviceId: String,
    private val serviceId: String,
    private val characteristicId: String,
    val callback: BlueCallback?,
    private val changeValueCallback: BlueCallback?,
) : BleNotifyCallback() {
    override fun onCharacteristicChanged(data: ByteArray?) {
        // A null payload is dropped. changeValueCallback never receives complete(), so it can take
        // any number of values.
        data?.let {
            changeValueCallback?.success(
                mapOf(
                    "deviceId" to deviceId,
                    "serviceId" to serviceId,
                    "characteristicId" to characteristicId,
                    "value" to HexUtil.formatHexString(data, true)
                )
            )
        }
    }

    override fun onNotifyFailure(exception: BleException?) {
        exception?.let {
            callback?.fail(exception.description)
        }
        // complete() runs even when the exception is null and fail() was skipped.
        callback?.complete()
    }

    override fun onNotifySuccess() {
        callback?.success()
        callback?.complete()
    }

}
