/*
 * Declares the Bluetooth client operations a webview can call. Each one takes the webview and a
 * JSON argument array.
 */
package com.talvira.webborwer.plugins.bt.client

import io.dcloud.common.DHInterface.IWebview
import java.io.IOException
import org.json.JSONArray

interface IBtClient {
    /**
     * 当设备收到消息时
     */
    fun onReceiveMessageNotify(webView: IWebview, array: JSONArray)

    /**
     * Sends data taken from the argument array to the connected device.
     */
    fun write(webView: IWebview, array: JSONArray)

    /**
     * 创建连接
     */
    fun createConnection(webView: IWebview, array: JSONArray)

    /**
     * 关闭连接
     */
    @Throws(IOException::class)
    fun closeConnection(webView: IWebview, array: JSONArray)
}
