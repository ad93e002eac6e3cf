/*
 * Gives the web page native helpers: opening the system Bluetooth settings, applying an update
 * archive and reloading, and turning a native console on or off. Requests answer through
 * BlueCallback, while app-wide effects go out as RxBus events. Console messages come back over
 * RxBus to the single stored onConsoleLog callback.
 */
package com.talvira.webborwer.plugins

import android.content.Intent
import android.provider.Settings
import com.talvira.webborwer.event.ConsoleMsg
import com.talvira.webborwer.event.NaviteConsole
import com.talvira.webborwer.event.ReloadWeb
import com.talvira.webborwer.plugins.helper.BlueCallback
import com.talvira.webborwer.tool.RxBus
import com.talvira.webborwer.util.UpdateZip
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.DHInterface.StandardFeature
import io.dcloud.common.adapter.ui.ReceiveJSValue
import org.json.JSONArray
import java.io.File

class EApp : StandardFeature() {

    private var onConsoleLogCb: BlueCallback? = null

    fun gotoBluetoothSetting(webView: IWebview, array: JSONArray) {
        Intent(Settings.ACTION_BLUETOOTH_SETTINGS).let {
            webView.activity.startActivity(it)
        }
    }

    fun update(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)
        // A missing key and a non-string value both give null, which leads to the fail branch
        // below.
        val pathString = blueCallback.map["path"] as? String
        pathString?.let { path ->
            File(path).let { file ->
                if (file.exists()) {
                    UpdateZip.update(file)
                    blueCallback.success()
                    blueCallback.complete()
                    // ReloadWeb is posted last, after success and complete have already been sent
                    // to the page.
                    RxBus.post(ReloadWeb())
                } else {
                    blueCallback.fail("$path 文件不存在")
                    blueCallback.complete()
                }
            }
        } ?: let {
            blueCallback.fail("path 不能为空")
            blueCallback.complete()
        }
    }

    fun test(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)
        val callbackId = blueCallback.callbackId
        // Without a callback id nothing is evaluated and the page gets no reply.
        callbackId?.let { id ->
            webView.evalJS(id, ReceiveJSValue.ReceiveJSValueCallback { "s" })
        }
    }

    fun openConsole(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)
        RxBus.post(NaviteConsole(true))
        blueCallback.success()
        blueCallback.complete()
    }

    fun closeConsole(webView: IWebview, array: JSONArray) {
        val blueCallback = BlueCallback(webView, array)
        RxBus.post(NaviteConsole(false))
        blueCallback.success()
        blueCallback.complete()
    }

    fun onConsoleLog(webView: IWebview, array: JSONArray) {
        onConsoleLogCb = BlueCallback(webView, array)
        onConsoleLogCb?.keep = true
    }

    init {
        // Subscribed at construction, this sends every ConsoleMsg under the key msg to whichever
        // listener is registered at that moment, and drops it while none is.
        RxBus.toFlowable(ConsoleMsg::class.java).subscribe {
            onConsoleLogCb?.success("msg", it.mMessage)
        }
    }
}
