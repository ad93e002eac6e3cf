/*
 * Forwards the web page's four Bluetooth client calls unchanged to one IBtClientImpl, so creating
 * a connection, writing, listening for messages and closing all reach the same implementation
 * instance.
 */
package com.talvira.webborwer.plugins

import com.talvira.webborwer.plugins.bt.client.IBtClient
import com.talvira.webborwer.plugins.bt.client.IBtClientImpl
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.DHInterface.StandardFeature
import org.json.JSONArray

class BtClient : StandardFeature(), IBtClient {

    /**
     * Created once per feature object and never replaced, so whatever it keeps between calls
     * persists.
     */
    private val btClientImpl = IBtClientImpl()

    override fun createConnection(webView: IWebview, array: JSONArray) {
        btClientImpl.createConnection(webView, array)
    }

    override fun write(webView: IWebview, array: JSONArray) {
        btClientImpl.write(webView, array)
    }

    override fun onReceiveMessageNotify(webView: IWebview, array: JSONArray) {
        btClientImpl.onReceiveMessageNotify(webView, array)
    }

    override fun closeConnection(webView: IWebview, array: JSONArray) {
        btClientImpl.closeConnection(webView, array)
    }
}
