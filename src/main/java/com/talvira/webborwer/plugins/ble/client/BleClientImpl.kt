/*
 * Bridges web-page Bluetooth LE requests to the FastBle BleManager singleton. Each public method
 * wraps the webview and a JSONArray of arguments in a BlueCallback, reads its parameters from that
 * callback's map, and reports results through fail, success and complete. Methods that touch a
 * device first validate the required keys, then subscribe to blueCallback.canUse() and do the
 * Bluetooth work only in its success handler. Every canUse subscription is kept in one
 * CompositeDisposable, so dispose cancels them together. Listeners stored by
 * onBLECharacteristicValueChange are handed to later notify subscriptions, so the order of
 * registration matters.
 */
package com.talvira.webborwer.plugins.ble.client

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.clj.fastble.BleManager
import com.clj.fastble.exception.GattException
import com.clj.fastble.utils.HexUtil
import com.talvira.webborwer.plugins.ble.client.callback.EbBleNotifyCallback
import com.talvira.webborwer.plugins.ble.client.callback.EbBleReadCallback
import com.talvira.webborwer.plugins.ble.client.callback.EbBleWriteCallback
import com.talvira.webborwer.plugins.helper.BlueCallback
import com.talvira.webborwer.plugins.helper.BluetoothStateReceiver
import com.talvira.webborwer.tool.Logger
import com.google.gson.Gson
import io.dcloud.common.DHInterface.IWebview
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONArray

class BleClientImpl {

    /**
     * Collects every canUse subscription made by the methods below. Once disposed,
     * CompositeDisposable disposes any subscription added later right away, so a call made after
     * dispose may never run its handlers.
     */
    private val disposable = CompositeDisposable()

    /**
     * Listener from the most recent onBLECharacteristicValueChange call. It is null until one is
     * registered, and each later registration replaces it rather than adding to it.
     */
    private var characteristicValueCallback: BlueCallback? = null

    /**
     * Ends every subscription held by disposable; see that field for how later calls behave.
     */
    fun dispose() {
        disposable.dispose()
        disposable.clear()
    }

    /**
     * Writes bytes to one characteristic of a connected device. Required keys are checked in the
     * order deviceId, serviceId, characteristicId, then value/hex. The first one that is missing,
     * or present but not a String, fails the call and returns before canUse is subscribed.
     */
    fun writeBLECharacteristicValue(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)

        val deviceId = blueCallback.map["deviceId"] as? String
        val serviceId = blueCallback.map["serviceId"] as? String
        val characteristicId = blueCallback.map["characteristicId"] as? String
        val value = blueCallback.map["value"] as? String
        val hex = blueCallback.map["hex"] as? String

        if (deviceId == null) {
            blueCallback.fail("deviceId 不能为空")
            blueCallback.complete()
            return
        }
        if (serviceId == null) {
            blueCallback.fail("serviceId 不能为空")
            blueCallback.complete()
            return
        }
        if (characteristicId == null) {
            blueCallback.fail("characteristicId 不能为空")
            blueCallback.complete()
            return
        }
        // Only one of the two is needed; if both are sent, value is used and hex is ignored.
        if (value == null && hex == null) {
            blueCallback.fail("value 或hex 必须有一个， 都填只会发送一个，value优先")
            blueCallback.complete()
            return
        }

        // Both value and hex are parsed as hex text, with value taking priority; for example value
        // "0A1B" yields the two bytes 0x0A and 0x1B.
        val bytes =
            if (value != null) HexUtil.hexStringToBytes(value)
            else HexUtil.hexStringToBytes(hex)
        // Spaced hex form of the bytes, used only for the log line below.
        val command = HexUtil.formatHexString(bytes, true)
        Logger.log(this, command)

        disposable.add(
            blueCallback.canUse()
                .subscribe({

                    // Exact string match against the MAC of each device BleManager currently
                    // reports as connected, so deviceId must match its letter case. A known but
                    // disconnected device is treated the same as an unknown one.
                    val bleDevice =
                        BleManager.getInstance().allConnectedDevice.find { it.mac == deviceId }

                    if (bleDevice == null) {
                        blueCallback.fail("$deviceId 设备未连接")
                        blueCallback.complete()
                    } else {
                        // No fail or complete is called on this branch here; blueCallback is
                        // passed with the three ids into EbBleWriteCallback, which receives the
                        // write outcome.
                        BleManager.getInstance().write(
                            bleDevice,
                            serviceId,
                            characteristicId,
                            bytes,
                            EbBleWriteCallback(deviceId, serviceId, characteristicId, blueCallback)
                        )
                    }
                }, {
                    // Errors from canUse are reported as text. A GattException also appends its
                    // GATT status, giving "<message> state:<status>".
                    if (it is GattException) {
                        blueCallback.fail(it.localizedMessage + " state:" + it.gattStatus)
                    } else {
                        blueCallback.fail(it.localizedMessage)
                    }
                    blueCallback.complete()
                })
        )
    }

    /**
     * Uses the same validation and device lookup as the write path, minus value/hex. The read
     * result goes to EbBleReadCallback, and unlike the write path, any error, GattException
     * included, is reported with its message only.
     */
    fun readBLECharacteristicValue(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)

        val deviceId = blueCallback.map["deviceId"] as? String
        val serviceId = blueCallback.map["serviceId"] as? String
        val characteristicId = blueCallback.map["characteristicId"] as? String

        if (deviceId == null) {
            blueCallback.fail("deviceId 不能为空")
            blueCallback.complete()
            return
        }
        if (serviceId == null) {
            blueCallback.fail("serviceId 不能为空")
            blueCallback.complete()
            return
        }
        if (characteristicId == null) {
            blueCallback.fail("characteristicId 不能为空")
            blueCallback.complete()
            return
        }

        disposable.add(
            blueCallback.canUse()
                .subscribe({

                    val bleDevice =
                        BleManager.getInstance().allConnectedDevice.find { it.mac == deviceId }

                    if (bleDevice == null) {
                        blueCallback.fail("$deviceId 设备未连接")
                        blueCallback.complete()
                    } else {
                        BleManager.getInstance().read(
                            bleDevice,
                            serviceId,
                            characteristicId,
                            EbBleReadCallback(deviceId, serviceId, characteristicId, blueCallback)
                        )
                    }
                }, {
                    blueCallback.fail(it.localizedMessage)
                    blueCallback.complete()
                })
        )
    }

    /**
     * Registers the listener for characteristic value changes without any device I/O. BlueCallback
     * is built with a third argument of false and keep set to true. The instance is only stored,
     * and is used when a later notify call passes it to EbBleNotifyCallback.
     */
    fun onBLECharacteristicValueChange(webView: IWebview, array: JSONArray) {
        characteristicValueCallback =
            BlueCallback(webView, array, false)
                .also {
                    it.keep = true
                }
    }

    /**
     * Turns on notification for one characteristic. characteristicValueCallback is read when the
     * canUse success handler runs. A listener registered after that point is not seen by this
     * subscription, and null is passed if none was registered yet.
     */
    fun notifyBLECharacteristicValueChange(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)

        val deviceId = blueCallback.map["deviceId"] as? String
        val serviceId = blueCallback.map["serviceId"] as? String
        // Optional flag: a missing or non-Boolean value becomes false, and the result is passed
        // straight to BleManager.notify.
        val useCharacteristicDescriptor = (blueCallback.map["useCharacteristicDescriptor"] as? Boolean) ?: false
        val characteristicId = blueCallback.map["characteristicId"] as? String

        if (deviceId == null) {
            blueCallback.fail("deviceId 不能为空")
            blueCallback.complete()
            return
        }
        if (serviceId == null) {
            blueCallback.fail("serviceId 不能为空")
            blueCallback.complete()
            return
        }
        if (characteristicId == null) {
            blueCallback.fail("characteristicId 不能为空")
            blueCallback.complete()
            return
        }

        disposable.add(
            blueCallback.canUse()
                .subscribe({

                    val bleDevice =
                        BleManager.getInstance().allConnectedDevice.find { it.mac == deviceId }

                    if (bleDevice == null) {
                        blueCallback.fail("$deviceId 设备未连接")
                        blueCallback.complete()
                    } else {
                        BleManager.getInstance().notify(
                            bleDevice,
                            serviceId,
                            characteristicId,
                            useCharacteristicDescriptor,
                            EbBleNotifyCallback(
                                deviceId, serviceId, characteristicId, blueCallback, characteristicValueCallback
                            )
                        )
                    }
                }, {
                    blueCallback.fail(it.localizedMessage)
                    blueCallback.complete()
                })
        )

    }


    /**
     * Lists the services of a connected device as uuid/isPrimary pairs under the "services" key.
     */
    fun getBLEDeviceServices(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)

        val deviceId = blueCallback.map["deviceId"] as? String

        if (deviceId == null) {
            blueCallback.fail("deviceId 不能为空")
            blueCallback.complete()
            return
        }

        disposable.add(
            blueCallback.canUse()
                .subscribe({

                    val bleDevice =
                        BleManager.getInstance().allConnectedDevice.find { it.mac == deviceId }

                    if (bleDevice == null) {
                        blueCallback.fail("$deviceId 设备未连接")
                    } else {
                        // Services come from the device's BluetoothGatt object; each one is mapped
                        // to its UUID string and whether it is primary.
                        val bluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice)
                        val serviceList = bluetoothGatt.services
                        val list = arrayListOf<Map<String, Any>>()
                        for (service in serviceList) {
                            val uuid = service.uuid.toString()
                            // Any other type, such as secondary, reports false.
                            val isPrimary = service.type == BluetoothGattService.SERVICE_TYPE_PRIMARY
                            list.add(mapOf("uuid" to uuid, "isPrimary" to isPrimary))
                        }
                        // The list of maps goes through Gson to JSON text and back into an
                        // org.json JSONArray, giving for example
                        // [{"uuid":"...","isPrimary":true}].
                        blueCallback.success("services", JSONArray(Gson().toJson(list)))
                    }
                    // Shared by both branches above, so complete runs once whether or not the
                    // device was found.
                    blueCallback.complete()
                }, {
                    blueCallback.fail(it.localizedMessage)
                    blueCallback.complete()
                })
        )
    }


    /**
     * Lists the characteristics of one service on a connected device, each with its uuid and four
     * property flags.
     */
    fun getBLEDeviceCharacteristics(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)

        val deviceId = blueCallback.map["deviceId"] as? String
        val serviceId = blueCallback.map["serviceId"] as? String

        if (deviceId == null) {
            blueCallback.fail("deviceId 不能为空")
            blueCallback.complete()
            return
        }
        if (serviceId == null) {
            blueCallback.fail("serviceId 不能为空")
            blueCallback.complete()
            return
        }

        disposable.add(
            blueCallback.canUse()
                .subscribe({

                    val bleDevice =
                        BleManager.getInstance().allConnectedDevice.find { it.mac == deviceId }

                    if (bleDevice != null) {
                        val serviceList = BleManager.getInstance().getBluetoothGattServices(bleDevice)
                        // UUID.toString gives the lowercase 128-bit form, so serviceId must be
                        // written that way to match. A short or uppercase id reports the service
                        // as missing.
                        val service = serviceList.find { it.uuid.toString() == serviceId }
                        if (service == null) {
                            blueCallback.fail("$deviceId 设备没有该服务 $serviceId")
                        } else {
                            val characteristicList = BleManager.getInstance().getBluetoothGattCharacteristics(service)
                            val list = arrayListOf<Map<String, Any>>()
                            for (characteristic in characteristicList) {
                                val uuid = characteristic.uuid.toString()
                                // Each flag tests one bit of the properties mask. For properties
                                // 0x12 (PROPERTY_READ 0x02 plus PROPERTY_NOTIFY 0x10), the result
                                // is read true, write false, notify true and indicate false. Write
                                // is true if either PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE
                                // is set.
                                list.add(
                                    mapOf(
                                        "uuid" to uuid,
                                        "properties" to mapOf(
                                            "read" to ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) > 0),
                                            "write" to (((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) or ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)),
                                            "notify" to ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0),
                                            "indicate" to ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)
                                        )
                                    )
                                )
                            }
                            blueCallback.success("characteristics", JSONArray(Gson().toJson(list)))
                        }
                    } else {
                        blueCallback.fail("$deviceId 设备未连接")
                    }
                    blueCallback.complete()
                }, {
                    blueCallback.fail(it.localizedMessage)
                    blueCallback.complete()
                })
        )
    }

    /**
     * Starts a connection, or reports an existing one, and answers success as soon as that step is
     * issued rather than when the link is up.
     */
    fun createBLEConnection(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)

        val deviceId = blueCallback.map["deviceId"] as? String
        // Only a value that arrives as a Long is used; any other numeric type leaves the timeout
        // unchanged.
        val timeout = blueCallback.map["timeout"] as? Long

        // Applied to the BleManager singleton before deviceId is checked. It therefore also
        // affects later connections, and takes effect even when this call then fails.
        timeout?.let { BleManager.getInstance().setConnectOverTime(it) }

        if (deviceId == null) {
            blueCallback.fail("deviceId 不能为空")
            blueCallback.complete()
            return
        }

        disposable.add(
            blueCallback.canUse().subscribe({
                // An already connected device is not reconnected; its state is announced through
                // BluetoothStateReceiver.notifyConnection instead. Otherwise the connection
                // outcome arrives through BluetoothStateReceiver.bleGattCallback, which may happen
                // after the success below has already been sent.
                if(BleManager.getInstance().isConnected(deviceId)) {
                    BluetoothStateReceiver.notifyConnection(mapOf("deviceId" to deviceId, "isConnected" to true))
                } else {
                    BleManager.getInstance().connect(deviceId, BluetoothStateReceiver.bleGattCallback)
                }

                blueCallback.success()
                blueCallback.complete()
            }, {
                blueCallback.fail(it.localizedMessage)
                blueCallback.complete()
            })
        )
    }


    /**
     * Disconnects a device and drops the callbacks BleManager holds for it. deviceId is used
     * without a String cast, so any non-null value passes the check. A value that matches no
     * connected MAC leaves nothing to do, yet still reports success.
     */
    fun closeBLEConnection(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)

        val deviceId = blueCallback.map["deviceId"]

        if (deviceId == null) {
            blueCallback.fail("deviceId 不能为空")
            blueCallback.complete()
            return
        }

        disposable.add(
            blueCallback.canUse()
                .subscribe({

                    BleManager.getInstance().allConnectedDevice.find { it.mac == deviceId }?.let {

                        // Disconnecting and removing the connect and RSSI callbacks come first.
                        // The per-characteristic cleanup below then walks the services BleManager
                        // still reports for the device.
                        BleManager.getInstance().disconnect(it)
                        BleManager.getInstance().removeConnectGattCallback(it)
                        BleManager.getInstance().removeRssiCallback(it)

                        // For each characteristic, each property bit selects its own cleanup.
                        // Notify and indicate are stopped and their callbacks removed, while read
                        // and write only have their callbacks removed. All of these are keyed by
                        // the characteristic UUID string.
                        BleManager.getInstance().getBluetoothGattServices(it).forEach { service ->
                            BleManager.getInstance().getBluetoothGattCharacteristics(service)
                                .forEach { characteristic ->
                                    if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                        BleManager.getInstance().stopNotify(
                                            it,
                                            service.uuid.toString(),
                                            characteristic.uuid.toString()
                                        )
                                        BleManager.getInstance().removeNotifyCallback(
                                            it,
                                            characteristic.uuid.toString()
                                        )
                                    }

                                    if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                        BleManager.getInstance()
                                            .removeReadCallback(it, characteristic.uuid.toString())
                                    }

                                    if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 ||
                                        (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
                                    ) {
                                        BleManager.getInstance()
                                            .removeWriteCallback(it, characteristic.uuid.toString())
                                    }

                                    if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                        BleManager.getInstance().stopIndicate(
                                            it,
                                            service.uuid.toString(),
                                            characteristic.uuid.toString()
                                        )
                                        BleManager.getInstance().removeIndicateCallback(
                                            it,
                                            characteristic.uuid.toString()
                                        )
                                    }
                                }
                        }
                    }
                    // Reached whether or not a matching device was found.
                    blueCallback.success()
                    blueCallback.complete()
                }, {
                    blueCallback.fail(it.localizedMessage)
                    blueCallback.complete()
                })
        )
    }

}
