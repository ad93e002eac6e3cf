/*
 * Declares the Bluetooth server operations a web view can call. Each one takes the calling
 * IWebview and a JSONArray of arguments and returns nothing, and closeService may throw
 * IOException.
 */
package com.talvira.webborwer.plugins.bt.service

import io.dcloud.common.DHInterface.IWebview
import org.json.JSONArray
import java.io.IOException

interface IBtService {

    fun openService(
        webView: IWebview,
        array: JSONArray
    )

    fun onConnectionStateChange(
        webView: IWebview,
        array: JSONArray
    )

    fun onReceiveMessageNotify(
        webView: IWebview,
        array: JSONArray
    )

    fun sendToDevice(
        webView: IWebview,
        array: JSONArray
    )

    @Throws(IOException::class)
    fun closeService(
        webView: IWebview,
        array: JSONArray
    )
}
