// Stand-in for DCloud's 5+ runtime (io.dcloud), which no registry serves: only what this app calls.
package io.dcloud.common.util

import io.dcloud.common.DHInterface.IWebview
import org.json.JSONObject

/**
 * Hands a plugin's result to the page's callback: evaluates in the page
 * `window.plus.bridge.callback(id, status, message, keep)`.
 */
object JSUtil {
    const val OK = 1
    const val ERROR = 2

    @JvmStatic
    fun execCallback(webview: IWebview, callbackId: String?, message: JSONObject, status: Int, keep: Boolean) {
        send(webview, callbackId, message.toString(), status, keep)
    }

    @JvmStatic
    fun execCallback(webview: IWebview, callbackId: String?, message: String, status: Int, keep: Boolean) {
        send(webview, callbackId, JSONObject.quote(message), status, keep)
    }

    private fun send(webview: IWebview, callbackId: String?, message: String, status: Int, keep: Boolean) {
        webview.evalJS("window.plus.bridge.callback(${JSONObject.quote(callbackId)}, $status, $message, $keep);")
    }
}
