/*
 * Backs the Bluetooth server calls made from a web view. Each method reads its arguments through a
 * BlueCallback built from the JSON array and reports through success or fail, then complete.
 * openService prepares the adapter, opens an RFCOMM listener and wires a BluetoothSocketManager
 * whose accepted sockets feed the notify callback. sendToDevice looks up a socket by device
 * address and writes hex-decoded bytes, and closeService tears the manager down.
 * onConnectionStateChange and onReceiveMessageNotify only store callbacks, so events that arrive
 * before they are registered are dropped by the null-safe calls.
 */
package com.talvira.webborwer.plugins.bt.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.Context
import android.content.Intent
import com.clj.fastble.utils.HexUtil
import com.talvira.webborwer.App
import com.talvira.webborwer.plugins.helper.BlueCallback
import com.talvira.webborwer.plugins.helper.BluetoothStateReceiver
import com.talvira.webborwer.tool.Logger
import io.dcloud.common.DHInterface.IWebview
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.json.JSONArray
import java.io.IOException
import java.util.UUID

class BtServiceImpl : IBtService{

    /**
     * Holds the three BluetoothStateReceiver subscriptions created in init.
     */
    private val disposable = CompositeDisposable()

    /**
     * Becomes true once openService has wired the listener. It returns to false through
     * closeService or an error on the accept stream, and while it is true openService reports
     * success at once without reopening.
     */
    private var isEnable = false
    private var mBluetoothSocketManager: BluetoothSocketManager? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothServerSocket: BluetoothServerSocket? = null
    private var onConnectedCallback: BlueCallback? = null
    private var onNotifyCallback: BlueCallback? = null
    /**
     * Disposed before a new listener is built, so two accept chains do not run side by side.
     */
    private var acceptDisposable: Disposable? = null

    init {

        disposable.add(
            BluetoothStateReceiver.on.subscribe {

            }
        )
        disposable.add(
            BluetoothStateReceiver.connection.subscribe {
                // Each connection change is forwarded unchanged to the stored callback, if one has
                // been registered.
                onConnectedCallback?.success(it)
            }
        )
        disposable.add(
            BluetoothStateReceiver.bond.subscribe {

            }
        )
    }

    override fun openService(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array, true)

        // A missing or non-string name falls back to the default, while uuid has no default and is
        // required.
        val name = callback.map["name"] as? String ?: "Example BtService"
        val uuid = callback.map["uuid"] as? String
        if (uuid == null) {
            callback.fail("uuid 不能为空")
            callback.complete()
            return
        }

        // A repeated open while the service is running reports success without touching the
        // existing listener or the adapter name.
        if (isEnable) {
            callback.success()
            callback.complete()
            return
        }

        acceptDisposable?.dispose()

        mBluetoothAdapter = (App.shared.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (mBluetoothAdapter == null) {
            callback.fail("打开蓝牙失败")
            callback.complete()
            return
        }

        mBluetoothAdapter?.run {
            this.setName(name)
        }

        // Asks the user to make the device discoverable for 300 seconds unless it already is.
        // startActivity does not wait for the answer, so setup continues either way.
        if (mBluetoothAdapter!!.scanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            val discoverableIntent =
                Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).apply {
                    putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300)
                }
            webView.context.startActivity(discoverableIntent)
        }

        mBluetoothAdapter?.run {
            if (!isEnabled) {
                if (!toEnable()) {
                    callback.fail("请打开蓝牙")
                    callback.complete()
                    return
                }
            }
            // UUID.fromString throws on a malformed uuid, and that is caught here too, ending the
            // call.
            try {
                mBluetoothServerSocket =
                    listenUsingRfcommWithServiceRecord(
                        name,
                        UUID.fromString(uuid)
                    )
            } catch (e: Exception) {
                e.printStackTrace()
                callback.fail(e.localizedMessage)
                callback.complete()
                return
            }
        }

        if (mBluetoothServerSocket == null) {
            callback.fail("BluetoothServerSocket null")
            callback.complete()
            return
        }

        // A new manager replaces any earlier one, so sockets from a previous open are no longer
        // reachable through sendToDevice.
        mBluetoothSocketManager = BluetoothSocketManager(mBluetoothServerSocket!!)

        // flatMap merges the notify streams of every accepted socket into one subscription. A
        // device's read error ends only its own stream; an accept error ends it and the service.
        acceptDisposable = mBluetoothSocketManager!!.accept()
            .flatMap {
                it.onNotify().onErrorResumeNext(Observable.empty())
            }
            .subscribe({ value ->
                Logger.log(this@BtServiceImpl, "接收到消息:${HexUtil.formatHexString(value, true)}")
                // Incoming bytes reach the page as hex text under the key "bytes".
                onNotifyCallback?.success(mapOf("bytes" to HexUtil.formatHexString(value, true)))
            }, { error ->
                isEnable = false
                callback.fail(error.localizedMessage)
                callback.complete()
            })

        // Set before any device connects: success means the listener is running, not that a
        // connection exists.
        isEnable = true
        callback.success()
        callback.complete()

    }

    override fun onConnectionStateChange(webView: IWebview, array: JSONArray) {
        // Replaces any earlier callback, so only the latest registration receives connection
        // events.
        onConnectedCallback = BlueCallback(webView, array, false).apply {
            keep = true
        }
    }

    override fun onReceiveMessageNotify(webView: IWebview, array: JSONArray) {
        onNotifyCallback = BlueCallback(webView, array, false).apply {
            keep = true
        }
    }

    override fun sendToDevice(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array)
        // deviceId is the remote device address that BluetoothSocketManager uses as its map key.
        val deviceId = callback.map["deviceId"] as? String
        val value = callback.map["value"] as? String

        if (deviceId == null) {
            callback.fail("deviceId 不能为空")
            callback.complete()
            return
        }

        if (value == null) {
            callback.fail("value 不能为空")
            callback.complete()
            return
        }

        // A null at any step, meaning no manager yet or no socket for this address, falls to the
        // elvis branch. The value is parsed as hex, so "01ab" gives the bytes 0x01 and 0xAB.
        mBluetoothSocketManager?.getRxSocket(deviceId)?.write(HexUtil.hexStringToBytes(value))
            ?.subscribe({
                callback.success()
                callback.complete()
            }, { error ->
                callback.fail(error.localizedMessage)
                callback.complete()
            }) ?: run {
                callback.fail("$deviceId 设备未连接")
                callback.complete()
            }

    }

    @Throws(IOException::class)
    override fun closeService(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array)
        // Clearing the flag lets the next openService build a new listener, and the accept
        // subscription is disposed there rather than here. If cancel throws, the IOException
        // leaves before success or complete is sent, with the flag already false.
        isEnable = false
        mBluetoothSocketManager?.cancel()
        callback.success()
        callback.complete()
    }

    // Turns the adapter on through the hidden enableNoAutoConnect, falling back to enable()
    private fun toEnable(): Boolean {
        return try {
            mBluetoothAdapter?.run {
                this::class.java.let { aClass ->
                    var result = false
                    // Reflection finds the hidden method by name. If it is absent or answers
                    // false, enable() is tried.
                    aClass.methods.forEach {
                        if (it.name == "enableNoAutoConnect") {
                            result = it.invoke(mBluetoothAdapter) as Boolean
                        }
                    }
                    result || enable()
                }
            } ?: false
        } catch (e: Exception) {
            // Any reflection or invoke failure, such as a non-Boolean result, lands here and
            // enable() is tried directly.
            val result = mBluetoothAdapter?.enable()
            e.printStackTrace()
            result ?: false
        }
    }

}
