/*
 * Routes printer requests from the web page (listing paired printers, connecting and printing) to
 * one PrinterImpl kept for the feature's lifetime.
 */
package com.talvira.webborwer.plugins

import com.talvira.webborwer.plugins.printer.IPrinter
import com.talvira.webborwer.plugins.printer.PrinterImpl
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.DHInterface.StandardFeature
import org.json.JSONArray

class Printer : StandardFeature(), IPrinter {
    /**
     * Shared by all three calls, so anything PrinterImpl keeps from createConnection is still
     * there when print runs.
     */
    private val printerImpl = PrinterImpl()

    override fun getPairedPrinterDevices(webView: IWebview, array: JSONArray) {
        printerImpl.getPairedPrinterDevices(webView, array)
    }


    override fun createConnection(webView: IWebview, array: JSONArray) {
        printerImpl.createConnection(webView, array)
    }

    override fun print(webView: IWebview, array: JSONArray) {
        printerImpl.print(webView, array)
    }
}
