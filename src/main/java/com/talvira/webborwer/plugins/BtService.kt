/*
 * Passes the web page's Bluetooth service calls straight to one BtServiceImpl held for the life of
 * this feature. These calls cover opening and closing the service, sending to a device, and
 * registering connection and message listeners.
 */
package com.talvira.webborwer.plugins

import com.talvira.webborwer.plugins.bt.service.BtServiceImpl
import com.talvira.webborwer.plugins.bt.service.IBtService
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.DHInterface.StandardFeature
import org.json.JSONArray

class BtService : StandardFeature() ,IBtService{
    /**
     * Shared by all five methods, so any state the implementation keeps after openService is still
     * there for sendToDevice, the listeners and closeService.
     */
    private val btServiceImpl = BtServiceImpl()

    override fun onConnectionStateChange(webView: IWebview, array: JSONArray) {
        btServiceImpl.onConnectionStateChange(webView, array)
    }

    override fun closeService(webView: IWebview, array: JSONArray) {
        btServiceImpl.closeService(webView, array)
    }

    override fun sendToDevice(webView: IWebview, array: JSONArray) {
        btServiceImpl.sendToDevice(webView, array)
    }

    override fun openService(webView: IWebview, array: JSONArray) {
        btServiceImpl.openService(webView, array)
    }

    override fun onReceiveMessageNotify(webView: IWebview, array: JSONArray) {
        btServiceImpl.onReceiveMessageNotify(webView, array)
    }
}
