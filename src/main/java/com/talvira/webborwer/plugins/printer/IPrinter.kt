package com.talvira.webborwer.plugins.printer

import io.dcloud.common.DHInterface.IWebview
import org.json.JSONArray

interface IPrinter {
    /**
     * Lists the paired printers (imaging-class devices).
     */
    fun getPairedPrinterDevices(webView: IWebview, array: JSONArray)

    /**
     * Connects to the paired printer given by deviceId.
     */
    fun createConnection(webView: IWebview, array: JSONArray)

    /**
     * Prints the text entries on the paired printer given by deviceId.
     */
    fun print(webView: IWebview, array: JSONArray)
}
