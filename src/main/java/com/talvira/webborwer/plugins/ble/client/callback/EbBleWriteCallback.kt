/*
 * Turns FastBle write callbacks into BlueCallback calls. Packet bytes build up in a buffer, and
 * its full contents are reported as a hex string next to the device, service and characteristic
 * ids. A failure sends the exception description through fail() and then calls complete().
 */
package com.talvira.webborwer.plugins.ble.client.callback

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.talvira.webborwer.plugins.helper.BlueCallback
import java.io.ByteArrayOutputStream

class EbBleWriteCallback(
    private val deviceId: String,
    private val serviceId: String,
    private val characteristicId: String,
    val callback: BlueCallback?,
) : BleWriteCallback() {
    /**
     * The buffer is never cleared, so the reported value holds every packet this instance has
     * seen.
     */
    private val written = ByteArrayOutputStream()

    /**
     * Each packet is collected; success() and complete() run once, after the last of the total,
     * with the whole value written. A null chunk skips success().
     */
    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        justWrite?.let { written.write(it) }
        // Example: with total 3, the calls for packets 1 and 2 return here after buffering, and
        // packet 3 reports all three packets' bytes.
        if (current < total) return
        justWrite?.let {
            callback?.success(
                mapOf(
                    "deviceId" to deviceId,
                    "serviceId" to serviceId,
                    "characteristicId" to characteristicId,
                    "value" to HexUtil.formatHexString(written.toByteArray())
                )
            )
        }
        callback?.complete()
    }

    override fun onWriteFailure(exception: BleException?) {
        exception?.let {
            callback?.fail(exception.description)
        }
        callback?.complete()
    }
}
