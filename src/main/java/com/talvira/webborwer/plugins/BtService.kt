package com.talvira.webborwer.plugins

import com.talvira.webborwer.plugins.bt.service.BtServiceImpl
import com.talvira.webborwer.plugins.bt.service.IBtService
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.DHInterface.StandardFeature
import org.json.JSONArray

class BtService : StandardFeature() ,IBtService{
    private val mIBT = BtServiceImpl()

    override fun onConnectionStateChange(webView: IWebview, array: JSONArray) {
        mIBT.onConnectionStateChange(webView, array)
    }

    override fun closeService(webView: IWebview, array: JSONArray) {
        mIBT.closeService(webView, array)
    }

    override fun sendToDevice(webView: IWebview, array: JSONArray) {
        mIBT.sendToDevice(webView, array)
    }

    override fun openService(webView: IWebview, array: JSONArray) {
        mIBT.openService(webView, array)
    }

    override fun onReceiveMessageNotify(webView: IWebview, array: JSONArray) {
        mIBT.onReceiveMessageNotify(webView, array)
    }
}
