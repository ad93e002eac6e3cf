/*
 * Bridges webview calls to a classic Bluetooth socket. createConnection checks deviceId and uuid,
 * bonds an unbonded device first, then connects and keeps one notify subscription open. write
 * shares the resulting socket to send hex-decoded bytes, and closeConnection tears down both the
 * socket and the subscription. Incoming bytes go to whichever callback onReceiveMessageNotify
 * registered last, so that should be registered before data arrives.
 */
package com.talvira.webborwer.plugins.bt.client

import android.bluetooth.BluetoothDevice
import com.clj.fastble.utils.HexUtil
import com.talvira.webborwer.plugins.bt.RxBluetoothSocket
import com.talvira.webborwer.plugins.bt.createSocket
import com.talvira.webborwer.plugins.bt.rx
import com.talvira.webborwer.plugins.helper.AdapterHelper
import com.talvira.webborwer.plugins.helper.BlueCallback
import com.talvira.webborwer.plugins.helper.BluetoothStateReceiver
import io.dcloud.common.DHInterface.IWebview
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.io.IOException
import org.json.JSONArray

class IBtClientImpl : IBtClient {
    /**
     * Set only after a connection succeeds, and cleared on close or reconnect; write fails while
     * it is null.
     */
    private var rxBlueSocket: RxBluetoothSocket? = null
    private var onNotifyCallback: BlueCallback? = null

    private val disposable = CompositeDisposable()

    override fun write(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array, true)
        // A missing or non-string value fails and completes at once, before the socket is touched.
        val value = callback.map["value"] as? String ?: run {
            callback.fail("value 不能为空")
            callback.complete()
            return
        }

        // For example, "0A1B" becomes the two bytes 0x0A and 0x1B.
        val bytes = HexUtil.hexStringToBytes(value)

        // Without a connected socket nothing is sent and the call fails.
        rxBlueSocket?.write(bytes)
            ?.subscribe({
                callback.success()
                callback.complete()
            }, {
                callback.fail(it.localizedMessage)
                callback.complete()
            }) ?: run {
                callback.fail("设备未连接")
                callback.complete()
            }
    }

    /**
     * 关闭连接
     */
    @Throws(IOException::class)
    override fun closeConnection(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array, true)

        // Always reports success, even when no connection existed.
        notifyDisposable?.dispose()
        rxBlueSocket?.close()
        rxBlueSocket = null
        callback.success()
        callback.complete()
    }

    override fun createConnection(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array, true)

        AdapterHelper.safe(callback) {
            val deviceId = callback.map["deviceId"] as? String
            val uuid = callback.map["uuid"] as? String
            if (deviceId == null) {
                callback.fail("deviceId 不能为空")
                callback.complete()
                return@safe
            }
            if (uuid == null) {
                callback.fail("uuid 不能为空")
                callback.complete()
                return@safe
            }

            // Chains socket creation, connect and notify; the request's callback succeeds once
            // connect emits, and every later emission is received data.
            val realConnect: (BluetoothDevice) -> Unit = { device ->
                try {
                    // A connection made before is closed first.
                    notifyDisposable?.dispose()
                    rxBlueSocket?.close()
                    rxBlueSocket = null
                    notifyDisposable = device.createSocket(uuid)
                        .flatMap { it.rx.connect() }
                        .flatMap {
                            callback.success()
                            callback.complete()
                            rxBlueSocket = it
                            it.onNotify()
                        }
                        .subscribe({
                            // Each received byte array is forwarded as hex text under "bytes", and
                            // is dropped if no notify callback is registered.
                            onNotifyCallback?.success(mapOf("bytes" to HexUtil.formatHexString(it, true)))
                        }, {
                            // Errors from socket creation, connecting or the notify stream all end
                            // here.
                            callback.fail(it.localizedMessage)
                            callback.complete()
                        })

                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.fail(e.localizedMessage)
                    callback.complete()
                }

            }
            val remoteDevice = it.getRemoteDevice(deviceId)
            // Devices that are already bonded or still bonding connect directly.
            if (remoteDevice.bondState == BluetoothDevice.BOND_NONE) {
                // Waits for the first bonded event for this address; it subscribes before
                // createBond runs, so an event raised as bonding starts is still matched.
                BluetoothStateReceiver.bond
                    .filter { it["deviceId"] == remoteDevice.address && it["isBonded"] as Boolean }
                    .take(1)
                    .subscribe {
                        realConnect(remoteDevice)
                    }
                createBond(BluetoothDevice::class.java, remoteDevice)
            } else {
                realConnect(remoteDevice)
            }
        }
    }

    /**
     * 通过反射调用设备的 createBond 进行配对
     */
    @Throws(Exception::class)
    fun createBond(btClass: Class<*>, btDevice: BluetoothDevice): Boolean {
        // Looks up the no-argument createBond method by name and casts its result; the caller
        // ignores that result.
        val returnValue = btClass.getMethod("createBond").invoke(btDevice)
        return returnValue as Boolean
    }

    /**
     * Holds the subscription of the whole connect-and-notify chain; disposing it stops data
     * forwarding.
     */
    private var notifyDisposable: Disposable? = null
    /**
     * 当设备收到消息时
     */
    override fun onReceiveMessageNotify(webView: IWebview, array: JSONArray) {
        // Replaces any earlier notify callback, so only the most recent registration receives
        // data.
        onNotifyCallback = BlueCallback(webView, array, false).apply {
            keep = true
        }
    }
}
