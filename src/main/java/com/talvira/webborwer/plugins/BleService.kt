/*
 * Exposes a Bluetooth LE peripheral to JavaScript through StandardFeature entry points, each of
 * which wraps the webview and argument array in a BlueCallback. init creates a BleServiceImpl and
 * starts advertising. Only when the advertise callback fires does it build GATT services from the
 * JS description and add them. Connection and write-request events from the impl pass through
 * mBlePeripheralCallback to the listeners that JS registers. notify needs a prior init and a
 * connected device, and sends hex-decoded bytes on a characteristic of the same impl.
 */
package com.talvira.webborwer.plugins

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile

import com.clj.fastble.utils.HexUtil
import com.talvira.webborwer.plugins.ble.service.BlePeripheralCallback
import com.talvira.webborwer.plugins.ble.service.BleServiceImpl
import com.talvira.webborwer.plugins.ble.service.model.BluetoothGattCharacteristicInfo
import com.talvira.webborwer.plugins.ble.service.model.BluetoothGattDescriptorInfo
import com.talvira.webborwer.plugins.ble.service.model.BluetoothGattServiceInfo
import com.talvira.webborwer.plugins.helper.BlueCallback
import com.talvira.webborwer.tool.Logger

import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.DHInterface.StandardFeature

import java.util.UUID

import org.json.JSONArray

class BleService: StandardFeature() {

    /**
     * Set by onConnectionStateChange; while it is null, connection events are silently dropped by
     * the safe call.
     */
    var onConnectStateCallback: BlueCallback? = null
    /**
     * Set by onCharacteristicWriteRequest; while it is null, write requests are not forwarded to
     * JS.
     */
    var onCharacteristicWriteRequestCallback: BlueCallback? = null

    /**
     * Null until the first init, so stop and clear are no-ops before then and notify fails with
     * the not-initialized message.
     */
    private var mBleServiceImpl: BleServiceImpl? = null

    /**
     * Registered on each new impl in init, so events from whichever impl is current reach the
     * listener fields above.
     */
    private val mBlePeripheralCallback = object : BlePeripheralCallback {
        override fun onConnectionStateChange(
            device: BluetoothDevice,
            status: Int,
            newState: Int
        ) {
            // connected is true only for STATE_CONNECTED, so STATE_DISCONNECTING, for example, is
            // reported as false; status is not forwarded.
            onConnectStateCallback?.success(
                mapOf(
                    "deviceId" to device.address,
                    "deviceName" to device.name,
                    "connected" to (newState == BluetoothProfile.STATE_CONNECTED)
                )
            )
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            requestBytes: ByteArray
        ) {
            // Only forwards the request to JS, with the payload as formatted hex text and
            // responseNeeded passed along for the listener to act on.
            onCharacteristicWriteRequestCallback?.success(
                mapOf(
                    "deviceId" to device.address,
                    "requestId" to requestId,
                    "characteristicId" to characteristic.uuid.toString(),
                    "preparedWrite" to preparedWrite,
                    "responseNeeded" to responseNeeded,
                    "offset" to offset,
                    "requestBytes" to HexUtil.formatHexString(requestBytes, true)
                )
            )
        }
    }

    /**
     * Replies success at once without touching Bluetooth.
     */
    fun hello(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array)
        callback.success()
    }

    fun init(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array)

        val context = webView.context
        // A repeated init first stops the earlier advertiser and closes its GATT server.
        mBleServiceImpl?.stopBluetoothLeAdvertiser()
        mBleServiceImpl?.clearAndCloseServices()
        mBleServiceImpl =
            BleServiceImpl(context)
        mBleServiceImpl?.setBlePeripheralCallback(mBlePeripheralCallback)
        // init's own success and complete happen here, once advertising reports back, not when
        // init returns; a buildService error stops the advertiser and fails the call.
        mBleServiceImpl?.setAdvertiseCallback {
            // A missing or non-list services entry gives null, which buildService turns into an
            // empty list.
            val services =  callback.map["services"] as? List<Map<String, Any?>>?
            try {
                mBleServiceImpl?.addServices(buildService(services))

                callback.success()
                callback.complete()
            } catch (e: Exception) {
                mBleServiceImpl?.stopBluetoothLeAdvertiser()
                callback.fail(e.localizedMessage)
                callback.complete()
            }
        }
        // The !! relies on the assignment just above; a false init() means the adapter could not
        // be opened.
        if (mBleServiceImpl!!.init()) {
            val bleName = callback.map["bleName"] as? String? ?: ""
            val serviceData = callback.map["serviceData"] as? String?
            val serviceUUID = callback.map["serviceUUID"] as? String?
            // serviceData is hex text; without it the bytes 0x0, 0x1 are advertised. A missing or
            // malformed serviceUUID fails the call.
            try {
                mBleServiceImpl?.startBluetoothLeAdvertiser(
                    bleName, serviceData?.let { HexUtil.hexStringToBytes(it) } ?: byteArrayOf(
                        0x0, 0x1
                    ), UUID.fromString(serviceUUID))
            } catch (e: Exception) {
                // A null serviceUUID gets a fixed message; a malformed one such as "abc" makes
                // UUID.fromString throw, and that exception's message is reported.
                callback.fail(if (serviceUUID == null) "serviceUUID 不能为空" else e.localizedMessage)
                callback.complete()
            }

        } else {
            callback.fail("打开蓝牙适配器失败")
            callback.complete()
        }
    }

    // Converts the service descriptions passed from JS into GATT models; the string codes map to GATT flag values.
    private fun buildService(services: List<Map<String, Any?>>?): List<BluetoothGattServiceInfo> {
        // Holds a missing-uuid message. A break leaves only its own loop, so a later missing uuid
        // can overwrite an earlier one, but any recorded error discards the whole result at the
        // end.
        var error: String? = null
        val serviceInfos: MutableList<BluetoothGattServiceInfo> = mutableListOf()
        if (services != null) for (service in services) {
            val serviceId = service["uuid"] as? String
            Logger.log(this, "服务Id:${serviceId}")
            if (serviceId == null) {
                error = "service uuid 不能为空"
                break
            }
            val type = service["type"] as? Int ?: 0
            val characteristics = service["characteristics"] as? List<Map<String, Any?>>
            val characteristicInfos: MutableList<BluetoothGattCharacteristicInfo> = mutableListOf()

            if (characteristics != null) for (characteristic in characteristics) {
                val characteristicsId = characteristic["uuid"] as? String
                if (characteristicsId == null) {
                    error = "characteristic uuid 不能为空"
                    break
                }
                // Codes must be strings. A JS number fails the String cast and defaults to "0",
                // i.e. PROPERTY_WRITE. Each characteristic gets exactly one property.
                val characteristicProperties = characteristic["properties"] as? String? ?: "0"
                val characteristicPermissions = characteristic["permissions"] as? String? ?: "0"
                val descriptors: List<Map<String, Any?>>? = characteristic["descriptors"] as? List<Map<String, Any?>>?
                val descriptorInfos: MutableList<BluetoothGattDescriptorInfo> = mutableListOf()
                if (descriptors != null) for (descriptor in descriptors) {
                    val  descriptorId = descriptor["uuid"] as? String?
                    if (descriptorId == null) {
                        error = "descriptor uuid 不能为空"
                        break
                    }
                    // Missing or "0" gives PERMISSION_WRITE; any other string gives
                    // PERMISSION_READ.
                    val descriptorPermissions = descriptor["permissions"] as? String? ?: "0"
                    // A malformed uuid makes UUID.fromString throw IllegalArgumentException out of
                    // buildService, which the advertise callback catches.
                    descriptorInfos.add(BluetoothGattDescriptorInfo(
                        UUID.fromString(descriptorId),
                        when (descriptorPermissions) {
                            "0" -> {
                                BluetoothGattDescriptor.PERMISSION_WRITE
                            }
                            else -> {
                                BluetoothGattDescriptor.PERMISSION_READ
                            }
                        }
                    ))


                }
                // Permission "1" maps to PERMISSION_READ; missing, "0" or anything else maps to
                // PERMISSION_WRITE.
                characteristicInfos.add(
                    BluetoothGattCharacteristicInfo(
                        UUID.fromString(characteristicsId),
                        when (characteristicProperties) {"0" -> { BluetoothGattCharacteristic.PROPERTY_WRITE }
                            "1" -> { BluetoothGattCharacteristic.PROPERTY_READ }
                            "2" -> { BluetoothGattCharacteristic.PROPERTY_NOTIFY }
                            "3" -> { BluetoothGattCharacteristic.PROPERTY_INDICATE } else -> { BluetoothGattCharacteristic.PROPERTY_WRITE }
                        },
                        when (characteristicPermissions) {
                            "1" -> {
                                BluetoothGattCharacteristic.PERMISSION_READ
                            }
                            else -> {
                                BluetoothGattCharacteristic.PERMISSION_WRITE
                            }
                        },
                        descriptorInfos.toList()
                    )
                )
            }

            // Every service is created as primary, whatever the type field holds.
            serviceInfos.add(BluetoothGattServiceInfo(
                UUID.fromString(serviceId),
                BluetoothGattService.SERVICE_TYPE_PRIMARY,
                characteristicInfos.toTypedArray()
            ))

        }
        // Raised only after all loops finish, so partially built services are never returned.
        error?.let {
            throw  RuntimeException(it)
        }
        return serviceInfos
    }


    /**
     * Reports success even when no impl exists and nothing was stopped.
     */
    fun stopBluetoothLeAdvertiser(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array)
        mBleServiceImpl?.stopBluetoothLeAdvertiser()
        callback.success()
        callback.complete()
    }

    /**
     * Like stopBluetoothLeAdvertiser, succeeds unconditionally and does nothing before init.
     */
    fun clearAndCloseServices(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array)
        mBleServiceImpl?.clearAndCloseServices()
        callback.success()
        callback.complete()
    }

    /**
     * Replaces any earlier listener and sends no reply now; with keep set, the callback receives
     * every later connection event.
     */
    fun onConnectionStateChange(webView: IWebview, array: JSONArray) {
        onConnectStateCallback = BlueCallback(webView, array, false)
        onConnectStateCallback?.keep = true
    }

    /**
     * Replaces any earlier write-request listener; with keep set, each incoming write reaches it.
     */
    fun onCharacteristicWriteRequest(webView: IWebview, array: JSONArray) {
        onCharacteristicWriteRequestCallback = BlueCallback(webView, array, false)
        onCharacteristicWriteRequestCallback?.keep = true
    }

    /**
     * Checks run in a fixed order: the four required arguments, then init, then the device, then
     * the characteristic. The first failure is reported and the call ends.
     */
    fun notify(webView: IWebview, array: JSONArray) {
        val callback = BlueCallback(webView, array)
        val deviceId = callback.map["deviceId"] as? String?
        val serviceId: String? = callback.map["serviceId"] as? String?
        val characteristicId: String? = callback.map["characteristicId"] as? String?
        val value: String? = callback.map["value"] as? String?
        if (deviceId == null) {
            callback.fail("deviceId 不能为空")
            callback.complete()
            return
        }
        if (serviceId == null) {
            callback.fail("serviceId 不能为空")
            callback.complete()
            return
        }
        if (characteristicId == null) {
            callback.fail("characteristicId 不能为空")
            callback.complete()
            return
        }
        if (value == null) {
            callback.fail("value 不能为空")
            callback.complete()
            return
        }

        val impl = mBleServiceImpl
        if (impl == null) {
            callback.fail("没有初始化。window.plus.peripheral.init()")
            callback.complete()
            return
        }

        // The device must be in the impl's deviceArrayList, matched by exact address string, so
        // letter case in deviceId must match.
        val device = impl.deviceArrayList.find { device ->
            device.address == deviceId
        }

        if (device == null) {
            callback.fail("没有连接这个设备")
            callback.complete()
            return
        }

        // A malformed service or characteristic id finds no characteristic.
        val characteristic = try {
            // The lookup uses the current impl only, so services added by an earlier, replaced
            // init are not found.
            impl.getCharacteristic(UUID.fromString(serviceId), UUID.fromString(characteristicId))
        } catch (e: IllegalArgumentException) {
            null
        }

        if (characteristic == null) {
            callback.fail("获取characteristic失败")
            callback.complete()
            return
        }

        // value is hex text decoded to bytes. The boolean from impl.notify alone decides success
        // or the send-failed message.
        val success = impl.notify(device, characteristic, HexUtil.hexStringToBytes(value))

        if (success) {
            callback.success()
        } else {
            callback.fail("发送失败")
        }
        // complete runs after either outcome, so the JS call always finishes.
        callback.complete()
    }




}
