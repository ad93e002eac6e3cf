/*
 * Lists paired Bluetooth imaging-class devices to a web view and prints formatted text onto one of
 * them. Each entry point wraps the web view and argument array in a BlueCallback, reads its map,
 * and reports through success or fail followed by complete. Printing first finds the device by
 * address among the paired imaging devices. It then opens a socket through connectPrinter on an IO
 * thread, and send writes each text entry through PrintUtil in GBK. Results come back on the main
 * thread.
 */
package com.talvira.webborwer.plugins.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.talvira.webborwer.plugins.helper.BlueCallback
import com.google.gson.Gson
import com.king.zxing.util.CodeUtils
import io.dcloud.common.DHInterface.IWebview
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import java.io.IOException
import java.util.UUID

class PrinterImpl : IPrinter {
    /**
     * Helpers over the default adapter, which every call looks up again, so no adapter or device
     * state is kept between calls.
     */
    object Bluetooth {
        /**
         * 蓝牙是否已开启
         */
        fun isOn(): Boolean {
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // False both when the device has no adapter (null) and when Bluetooth is switched off.
            return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled
        }

        /**
         * 根据蓝牙打印机设备连接蓝牙socket
         * @param device 要连接的打印机设备
         * @return socket
         */
        fun connectPrinter(device: BluetoothDevice): Observable<BluetoothSocket> {
            // Nothing connects until subscription; the blocking connect() runs on an IO thread and
            // the socket is delivered on the main thread.
            return Observable.create<BluetoothSocket> {
                var socket: BluetoothSocket? = null
                try {
                    // An RFCOMM socket to a fixed service UUID; connect() blocks until the link is
                    // up or throws IOException.
                    socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                    socket!!.connect()
                } catch (e: IOException) {
                    e.printStackTrace()
                    it.onError(e)
                    it.onComplete()
                    try {
                        socket?.close()
                    } catch (e1: IOException) {
                        e.printStackTrace()
                    }
                }

                if (socket != null) {
                    it.onNext(socket)
                    it.onComplete()
                }
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

        }

        /**
         * 获取配对的打印机设备
         * @return desinated list size = 0 if nothing got
         */
        fun getPairedPrinterDevices(): List<BluetoothDevice> {
            // Only devices whose major class is IMAGING are returned, so a printer that reports
            // another class is not listed.
            return getSpecificDevice(BluetoothClass.Device.Major.IMAGING)
        }

        /**
         * 获取已配对的设备
         * @return 已配对的设备列表，没有则size为0
         */
        fun getPairedDevices(): List<BluetoothDevice> {
            val list = ArrayList<BluetoothDevice>()
            val adapter = BluetoothAdapter.getDefaultAdapter()
            // No adapter means no paired devices.
            val pairedDevices = adapter?.bondedDevices ?: return list
            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    list.add(device)
                }
            }
            return list
        }

        /**
         * Returns an empty list when there is no adapter or no bonded device has the given major
         * class.
         */
        private fun getSpecificDevice(deviceClass: Int): ArrayList<BluetoothDevice> {
            val pairedDevices = getPairedDevices()
            val printerDevices = ArrayList<BluetoothDevice>()
            for (device in pairedDevices) {
                // 根据蓝牙设备的不同，过滤蓝牙设备
                if (device.bluetoothClass.majorDeviceClass == deviceClass) {
                    printerDevices.add(device)
                }
            }
            return printerDevices
        }
    }

    /**
     * Replies with a devices array of objects holding deviceId (the MAC address) and name, built
     * through Gson; the array is empty if nothing matches.
     */
    override fun getPairedPrinterDevices(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array, true)
        val devices = Bluetooth.getPairedPrinterDevices()
        val list = ArrayList<Map<String, String?>>()
        devices.forEach {
            list.add(mapOf("deviceId" to it.address, "name" to it.name))
        }
        callback.apply {
            success("devices", JSONArray(Gson().toJson(list)))
        }
    }

    override fun print(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array, true)
        // A missing or non-string deviceId fails here before any Bluetooth work starts.
        val deviceId = callback.map["deviceId"] as? String
        if (deviceId == null) {
            callback.fail("deviceId 不能为空")
            callback.complete()
            return
        }

        val devices = Bluetooth.getPairedPrinterDevices()
        var device: BluetoothDevice? = null
        // The match is on address only, and only among paired imaging-class devices.
        for (it in devices) {
            if (it.address == deviceId) {
                device = it
                break
            }
        }
        if (device == null) {
            callback.fail("找不到${deviceId}对应的蓝牙打印机")
            callback.complete()
            return
        }

        // send runs only after the socket connects. A failure in either stage goes to the error
        // handler, and both paths call complete(). The socket is closed once send ends.
        Bluetooth.connectPrinter(device)
                .flatMap { socket -> send(socket, callback).doFinally { socket.close() } }
                .subscribe({
                    callback.success()
                    callback.complete()
                }, {
                    callback.fail(it.localizedMessage)
                    callback.complete()
                })
    }

    override fun createConnection(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array, true)
        val deviceId = callback.map["deviceId"] as? String
        // A null deviceId is not rejected separately: find returns null and the not-found message
        // reports it.
        val device = Bluetooth.getPairedPrinterDevices().find { it.address == deviceId }
        if (device == null) {
            callback.fail("找不到${deviceId}对应的蓝牙打印机")
            callback.complete()
            return
        }
        // The connection is only tried: print opens its own.
        Bluetooth.connectPrinter(device)
                .subscribe({
                    // The socket is closed as soon as it connects, so success only shows that the
                    // printer could be reached.
                    it.close()
                    callback.success()
                    callback.complete()
                }, {
                    callback.fail(it.localizedMessage)
                    callback.complete()
                })
    }

    /**
     * Emits a single true once every entry has been written to the socket's output stream; the
     * caller closes the socket.
     */
    private fun send(socket: BluetoothSocket, callback: BlueCallback): Observable<Boolean> {
        return Observable.create<Boolean> {
            val outputStream = socket.outputStream
            val printUtil = PrintUtil(outputStream, "GBK")

            // text must be a list of entry maps; if it is missing or not a list, the error reaches
            // print's error handler.
            val text = callback.map["text"] as? List<Map<String, Any?>>
            if (text == null) {
                it.onError(RuntimeException("text 不能为空"))
                it.onComplete()
            } else {
                // -1 matches no alignment, so the first entry always writes its alignment and
                // later ones only on change; e.g. left, left, center writes printAlignment(0)
                // once, then printAlignment(1).
                var lastAlignment = -1
                text.forEach {
                    // The QR bitmap (size 300) is printed before this entry's alignment and label
                    // are handled.
                    if (it["qrcode"] != null) {
                        val code = it["qrcode"] as String
                        val bitmap = CodeUtils.createQRCode(code, 300)
                        printUtil.printBitmap(bitmap)
                    }

                    val alignString = it["align"]
                    // Any other value, including a missing align, falls back to 0 (left).
                    val align = when (alignString) {
                        "left" -> 0
                        "center" -> 1
                        "right" -> 2
                        else -> 0
                    }
                    if (lastAlignment != align) {
                        printUtil.printAlignment(align)
                        lastAlignment = align
                    }

                    val fontSize = it["size"]
                    // Only the exact string "big" turns on the large font, and it only affects
                    // entries with one label.
                    val bigFont = fontSize == "big"
                    val label = it["label"] as? List<String>
                    // The label count picks the layout: one label gives plain or large text, two
                    // or three give a column row, and four or more print nothing.
                    if (!label.isNullOrEmpty()) {
                        if (label.size == 1) {
                            // 字体大小控制
                            if (bigFont) {
                                printUtil.printLargeText(label.first())
                                // Large text gets its own line feed, which the normal-size branch
                                // does not add.
                                printUtil.printLine()
                            } else {
                                printUtil.printText(label.first())
                            }
                        } else if (label.size == 2) {
                            printUtil.printTwoColumn(label[0], label[1])
                        } else if (label.size == 3) {
                            printUtil.printThreeColumn(label[0], label[1], label[2])
                        }
                    }

                    // Only a boolean true triggers the dash line or line feed; strings such as
                    // "true" are ignored.
                    if (it["dashLine"] == true) {
                        printUtil.printDashLine()
                    }
                    if (it["line"] == true) {
                        printUtil.printLine()
                    }
                }
                // This runs after the loop even for an empty text list, so an empty list prints
                // only these trailing lines and still succeeds.
                printUtil.printLine(4)
                it.onNext(true)
                it.onComplete()
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
