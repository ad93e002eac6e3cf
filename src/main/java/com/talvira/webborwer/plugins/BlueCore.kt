/*
 * Exposes Bluetooth operations to the web page as plugin methods, each wrapping its JavaScript
 * arguments in a BlueCallback that reports success, failure and completion. One-shot calls either
 * answer at once or hand the callback to AdapterHelper or ScanHelper. The on* methods instead
 * store a callback, which the stream subscriptions set up at construction feed with every later
 * event. Scan results pass from BluetoothStateReceiver into foundDevices before reaching the page,
 * so getBluetoothDevices can replay them. openBluetoothAdapter asks for location permission before
 * opening the adapter, and the subscriptions stay active until dispose.
 */
package com.talvira.webborwer.plugins

import android.Manifest
import android.bluetooth.BluetoothDevice
import com.clj.fastble.BleManager
import com.talvira.webborwer.plugins.helper.AdapterHelper
import com.talvira.webborwer.plugins.helper.BlueCallback
import com.talvira.webborwer.plugins.helper.BluetoothStateReceiver
import com.talvira.webborwer.plugins.helper.ScanHelper
import com.talvira.webborwer.tool.Logger
import com.google.gson.Gson
import com.yanzhenjie.permission.AndPermission
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.DHInterface.StandardFeature
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONArray

class BlueCore : StandardFeature() {
    /**
     * Each listener field below holds one page callback until it is replaced; calling its on*
     * method again drops the earlier listener, and while a field is null, events of that kind are
     * discarded.
     */
    private var onBluetoothAdapterStateChangeCb: BlueCallback? = null
    private var onBluetoothDeviceFoundCb: BlueCallback? = null
    private var onBondStateChangeCb: BlueCallback? = null
    private var onConnectionStateChangeCb: BlueCallback? = null

    /**
     * The devices found since the adapter was opened, by deviceId.
     */
    private val foundDevices = LinkedHashMap<String, Any>()

    fun getBluetoothDevices(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)
        AdapterHelper.safe(blueCallback) {
            // Values are the JSONObjects stored from scan results, so the page gets each device's
            // latest data in first-seen order; before any scan the list is empty.
            blueCallback.success(mapOf("devices" to JSONArray(foundDevices.values)))
            blueCallback.complete()
        }
    }

    fun onBluetoothDeviceFound(webView: IWebview, array: JSONArray) {
        onBluetoothDeviceFoundCb = BlueCallback(webView, array)
        onBluetoothDeviceFoundCb?.keep = true
    }

    fun onBluetoothAdapterStateChange(webView: IWebview, array: JSONArray) {
        onBluetoothAdapterStateChangeCb = BlueCallback(webView, array)
        onBluetoothAdapterStateChangeCb?.keep = true
    }

    fun onConnectionStateChange(webView: IWebview, array: JSONArray) {
        onConnectionStateChangeCb = BlueCallback(webView, array)
        onConnectionStateChangeCb?.keep = true
    }

    fun onBondStateChange(webView: IWebview, array: JSONArray) {
        onBondStateChangeCb = BlueCallback(webView, array)
        onBondStateChangeCb?.keep = true
    }

    fun getConnectedBluetoothDevices(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array, true)
         AdapterHelper.safe(blueCallback) {
             val devices = mutableListOf<Map<String, Any>>()
             // When allConnectedDevice is null or empty, devices stays empty and the page still
             // gets success with an empty list.
             BleManager.getInstance().allConnectedDevice?.let { connectedDevice ->
                 if (connectedDevice.isNotEmpty()) {
                     connectedDevice.forEach {
                         devices.add(mapOf("name" to it.name,
                             "deviceId" to it.mac,
                             "isBonded" to (it.device.bondState == BluetoothDevice.BOND_BONDED)))
                     }
                 }
             }
             // The list is serialised with Gson and parsed back into a JSONArray, giving one
             // object per entry with name, deviceId and isBonded.
             blueCallback.success(mapOf("devices" to JSONArray(Gson().toJson(devices))))
             blueCallback.complete()
         }
    }

    fun openBluetoothAdapter(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)
        AndPermission.with(webView.activity)
            .runtime()
            .permission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            .onGranted {
                Logger.log(this, "授权了")
                // Clearing happens only on a grant, so each successful open starts a fresh device
                // cache, while a denial leaves earlier entries in place.
                foundDevices.clear()
                AdapterHelper.open(blueCallback)
            }
            .onDenied {
                blueCallback.fail("没有权限，无法使用蓝牙")
                blueCallback.complete()
            }
            .start()
    }

    fun closeBluetoothAdapter(webView: IWebview, array: JSONArray) {
        AdapterHelper.close(BlueCallback(webView, array))
    }

    fun startBluetoothDevicesDiscovery(webView: IWebview, array: JSONArray) {
        ScanHelper.start(BlueCallback(webView, array))
    }

    fun stopBluetoothDevicesDiscovery(webView: IWebview, array: JSONArray) {
        ScanHelper.stop(BlueCallback(webView, array))
    }

    private val disposable = CompositeDisposable()
    init {
        // adapter on/off events are subscribed to but not acted upon
        disposable.add(BluetoothStateReceiver.on.subscribe {
        })
        disposable.add(BluetoothStateReceiver.blueState.subscribe {
            onBluetoothAdapterStateChangeCb?.success(it)
        })
        disposable.add(BluetoothStateReceiver.connection.subscribe {
            onConnectionStateChangeCb?.success(it)
        })
        disposable.add(BluetoothStateReceiver.bond.subscribe {
            onBondStateChangeCb?.success(it)
        })
        disposable.add(BluetoothStateReceiver.scanResult.subscribe {
            val devices = it["devices"] as JSONArray
            for (i in 0 until devices.length()) {
                val device = devices.getJSONObject(i)
                // Entries are keyed by deviceId, so a device seen again overwrites its entry
                // without moving it; results A, B, then A leave the order A, B, with A holding its
                // newer data.
                foundDevices[device.getString("deviceId")] = device
            }
            onBluetoothDeviceFoundCb?.success(it)
        })
    }

    override fun dispose(pId: String?) {
        super.dispose(pId)
        // Ends all five stream subscriptions, so no further events reach the stored callbacks
        // after the feature is released.
        disposable.dispose()
    }
}
