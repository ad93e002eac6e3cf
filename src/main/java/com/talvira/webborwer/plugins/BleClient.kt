/*
 * Exposes BLE and console functions to the page's JavaScript, where each BLE call hands the
 * webview and argument array straight to one BleClientImpl built at construction. ConsoleMsg
 * events from RxBus are turned into maps and sent to the callback registered by onConsoleLog;
 * until then they are dropped. openConsole and closeConsole only post a NaviteConsole flag on the
 * bus. dispose releases the implementation and ends the bus subscription.
 */
package com.talvira.webborwer.plugins

import com.talvira.webborwer.event.ConsoleMsg
import com.talvira.webborwer.event.NaviteConsole
import com.talvira.webborwer.plugins.ble.client.BleClientImpl
import com.talvira.webborwer.plugins.helper.BlueCallback
import com.talvira.webborwer.tool.RxBus
import com.google.gson.Gson
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.DHInterface.StandardFeature
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import org.json.JSONArray

class BleClient : StandardFeature() {

    /**
     * Holds the RxBus subscription made in init so dispose can end it.
     */
    private val disposable = CompositeDisposable()
    private var bleClientImpl: BleClientImpl? = null
    private var consoleCallback: BlueCallback? = null

    override fun dispose(webViewId: String?) {
        super.dispose(webViewId)
        bleClientImpl?.dispose()
        // Once disposed, a CompositeDisposable also disposes anything added to it later.
        disposable.dispose()
        disposable.clear()
    }

    init {
        bleClientImpl = BleClientImpl()

        // Forward console messages from the bus to the registered JS callback as a map
        disposable.add(RxBus.toFlowable(ConsoleMsg::class.java)
            .subscribe(Consumer<ConsoleMsg> { msg ->
                val gson = Gson()
                // The JSON round trip yields a map keyed by the field names, for example mLevel
                // and mMessage; Gson reads mLineNumber back as a Double.
                val map = gson.fromJson(gson.toJson(msg), Map::class.java)
                // With no callback registered yet, the message is silently dropped.
                consoleCallback?.success(map as Map<String, Any>)
            })
        )
    }

    fun openConsole(webView: IWebview, array: JSONArray) {
        RxBus.post(NaviteConsole(true))
    }

    fun closeConsole(webView: IWebview, array: JSONArray) {
        RxBus.post(NaviteConsole(false))
    }

    fun onConsoleLog(webView: IWebview, array: JSONArray) {
        // Each call replaces the previous callback, so only the latest registration receives
        // console messages.
        consoleCallback = BlueCallback(webView, array, false)
        consoleCallback?.keep = true
    }

    fun createBLEConnection(webView: IWebview, array: JSONArray) {
        bleClientImpl?.createBLEConnection(webView, array)
    }

    fun closeBLEConnection(webView: IWebview, array: JSONArray) {
        bleClientImpl?.closeBLEConnection(webView, array)
    }

    fun getBLEDeviceCharacteristics(webView: IWebview, array: JSONArray) {
        bleClientImpl?.getBLEDeviceCharacteristics(webView, array)
    }

    fun getBLEDeviceServices(webView: IWebview, array: JSONArray) {
        bleClientImpl?.getBLEDeviceServices(webView, array)
    }

    fun onBLECharacteristicValueChange(webView: IWebview, array: JSONArray) {
        bleClientImpl?.onBLECharacteristicValueChange(webView, array)
    }

    fun notifyBLECharacteristicValueChange(webView: IWebview, array: JSONArray) {
        bleClientImpl?.notifyBLECharacteristicValueChange(webView, array)
    }

    fun readBLECharacteristicValue(webView: IWebview, array: JSONArray) {
        bleClientImpl?.readBLECharacteristicValue(webView, array)
    }

    fun writeBLECharacteristicValue(webView: IWebview, array: JSONArray) {
        bleClientImpl?.writeBLECharacteristicValue(webView, array)
    }

}
