package com.talvira.webborwer.plugins.ble.client.callback

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.talvira.webborwer.plugins.helper.BlueCallback

/**
 * Reports a write through callback, which is completed on success and on failure.
 */
class EbBleWriteCallback(
    private val deviceId: String,
    private val serviceId: String,
    private val characteristicId: String,
    val callback: BlueCallback?,
) : BleWriteCallback() {
    /**
     * current and total are ignored, so success() and complete() run again on every call. A null
     * chunk skips success().
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        justWrite?.let {
            callback?.success(
                mapOf(
                    "deviceId" to deviceId,
                    "serviceId" to serviceId,
                    "characteristicId" to characteristicId,
                    "value" to HexUtil.formatHexString(justWrite)
                )
            )
        }
        callback?.complete()
    }

    /**
     * A null exception skips fail() but still completes.
     */
    override fun onWriteFailure(exception: BleException?) {
        exception?.let {
            callback?.fail(exception.description)
        }
        callback?.complete()
    }
}
