/*
 * Reports one FastBle characteristic read to a BlueCallback. Read bytes become a map of the
 * device, service and characteristic ids with the value. A failure becomes fail() with the
 * exception description. Either path ends with complete().
 */
package com.talvira.webborwer.plugins.ble.client.callback

import com.clj.fastble.callback.BleReadCallback
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.talvira.webborwer.plugins.helper.BlueCallback

class EbBleReadCallback(
    private val deviceId: String,
    private val serviceId: String,
    private val characteristicId: String,
    val callback: BlueCallback?,
) : BleReadCallback() {

    /**
     * The value is passed as a hex string, as notify passes it. A null payload skips success() but
     * still completes.
     */
    override fun onReadSuccess(data: ByteArray?) {
        data?.let {
            callback?.success(
                mapOf(
                    "deviceId" to deviceId,
                    "serviceId" to serviceId,
                    "characteristicId" to characteristicId,
                    "value" to HexUtil.formatHexString(data, true)
                )
            )
        }
        callback?.complete()
    }

    override fun onReadFailure(exception: BleException?) {
        // A null exception skips fail(), but complete() still runs, so every path reaches it.
        exception?.let { callback?.fail(exception.description) }
        callback?.complete()
    }

}
