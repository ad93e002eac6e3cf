/*
 * Hosts a hybrid-app webview inside a given root layout and reacts to the SDK core's lifecycle.
 * onCoreReady initializes the SDK and requests its features; onCoreInitEnd then registers eight
 * JavaScript APIs from asset scripts, creates the webview for appUrl and appId, and wires its back
 * key and console output. The webview is attached hidden and is made visible only when the state
 * callback reports type 1. The constructor subscribes to ReloadWeb events, and onCoreStop clears
 * that subscription.
 */
package com.talvira.webborwer.container

import android.app.Activity
import android.app.ProgressDialog
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout

import com.talvira.webborwer.Config
import com.talvira.webborwer.event.ConsoleMsg
import com.talvira.webborwer.event.ReloadWeb
import com.talvira.webborwer.tool.RxBus

import io.dcloud.common.DHInterface.ICore
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.DHInterface.IWebviewStateListener
import io.dcloud.feature.internal.sdk.SDK
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The constructor arguments are only stored into the activity and mRootView fields by init, so
 * activity must not be null when the core calls back, or the !! uses throw.
 */
class WebappModeListener(activity: Activity, rootView: ViewGroup) : ICore.ICoreStatusListener {
    var pd: ProgressDialog? = null
    var webview: IWebview? = null
    /**
     * appId and appUrl are read only when onCoreInitEnd creates the webview, so they must be set
     * before the core finishes initializing.
     */
    var appId: String = ""
    var appUrl: String = ""
    private val disposable = CompositeDisposable()

    var activity: Activity? = null
    var mRootView: ViewGroup? = null
    /**
     * Every JS API is registered before createWebview runs, so the page is created with all eight
     * bridges already known to the SDK.
     */
    override fun onCoreInitEnd(coreHandler: ICore) {
        registerBlueCoreJSApi()
        registerBleJSApi()
        registerPeripheralJSApi()
        registerEAppJSApi()
        registerBtServiceJSApi()
        registerBtClientJSApi()
        registerOrientationJSApi()
        registerPrinterJSApi()
        this.webview = SDK.createWebview(activity!!, appUrl, appId, object : IWebviewStateListener {
            override fun onCallBack(pType: Int, pArgs: Any?): Void? {
                when (pType) {
                    -1 -> {
                        // Type -1 hands over the new webview. It is attached to the root layout
                        // while invisible, so nothing is shown until the type 1 callback.
                        val createdWebview = pArgs as IWebview
                        val wv = createdWebview.obtainFrameView().obtainMainView()
                        //默认隐藏webview
                        wv.visibility = View.INVISIBLE
                        SDK.attach(mRootView, createdWebview)
                    }
                    1 -> {
                        // This reads the webview field rather than pArgs, so it relies on
                        // createWebview having returned and set that field before type 1 arrives.
                        val wv = webview!!.obtainFrameView().obtainMainView()
                        //显示webview
                        wv.visibility = View.VISIBLE
                    }
                }
                // The interface returns Void?, and null is the only value Kotlin can return for
                // it.
                return null
            }


        })
        //处理返回键
        val wv: WebView = webview!!.obtainWebview()
        // Back is handled only on ACTION_UP and then consumed by returning true, so the WebView's
        // own back handling never runs. The page's window.backPressed decides what happens
        // instead.
        wv.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (webview != null) {
                    webview!!.evalJS("window.backPressed();")
                    webview!!.canGoBack()
                }
                true
            } else false
        }
        wv.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                if (consoleMessage != null) {
                    // For example, an error log gives the level name "ERROR", together with the
                    // message, the script URL and the line number.
                    val level = consoleMessage.messageLevel().name
                    val message = consoleMessage.message()
                    val sourceId = consoleMessage.sourceId()
                    val lineNumber = consoleMessage.lineNumber()
                    RxBus.post(ConsoleMsg(level, message, sourceId, lineNumber))
                }
                // The result of the superclass handler is returned, so the default console
                // behaviour is kept and messages are only copied onto RxBus.
                return super.onConsoleMessage(consoleMessage)
            }
        })

    }

    override fun onCoreReady(coreHandler: ICore) {

        try
        {
            // Any exception is printed and swallowed. If initSDK throws, requestAllFeature is
            // skipped but the listener still carries on.
            SDK.initSDK(coreHandler)
            SDK.requestAllFeature()
        }
        catch (ex:Exception)
        {
            ex.printStackTrace()
        }

    }

    override fun onCoreStop(): Boolean {
        // clear disposes the ReloadWeb subscription and keeps the container reusable. After this,
        // reload events are no longer acted on.
        disposable.clear()
        return false
    }

    private fun registerBleJSApi() {
        // Each register method follows this pattern: read the whole asset script, close the reader
        // through use, then register it under a JS name bound to a plugin class. If activity is
        // null, source is null and the !! throws.
        val reader = activity?.assets?.open("bleClient.js")?.bufferedReader()
        val source = reader.use {
            it?.readText()
        }
        SDK.registerJsApi("bleClient", "com.talvira.webborwer.plugins.BleClient", source!!)
    }
    private fun registerPeripheralJSApi() {
        val reader = activity?.assets?.open("bleService.js")?.bufferedReader()
        val source = reader.use {
            it?.readText()
        }
        SDK.registerJsApi("bleService", "com.talvira.webborwer.plugins.BleService", source!!)
    }

    private fun registerEAppJSApi() {
        val reader = activity?.assets?.open("eapp.js")?.bufferedReader()
        val source = reader.use {
            it?.readText()
        }
        SDK.registerJsApi("eapp", "com.talvira.webborwer.plugins.EApp", source!!)
    }

    private fun registerBtServiceJSApi() {
        val reader = activity?.assets?.open("btService.js")?.bufferedReader()
        val source = reader.use {
            it?.readText()
        }
        SDK.registerJsApi("btService", "com.talvira.webborwer.plugins.BtService", source!!)
    }

    private fun registerBtClientJSApi() {
        val reader = activity?.assets?.open("btClient.js")?.bufferedReader()
        val source = reader.use {
            it?.readText()
        }
        SDK.registerJsApi("btClient", "com.talvira.webborwer.plugins.BtClient", source!!)
    }


    private fun registerPrinterJSApi() {
        val reader = activity?.assets?.open("printer.js")?.bufferedReader()
        val source = reader.use {
            it?.readText()
        }
        SDK.registerJsApi("printer", "com.talvira.webborwer.plugins.Printer", source!!)
    }
    private fun registerBlueCoreJSApi() {
        val reader = activity?.assets?.open("blueCore.js")?.bufferedReader()
        val source = reader.use {
            it?.readText()
        }
        SDK.registerJsApi("blueCore", "com.talvira.webborwer.plugins.BlueCore", source!!)
    }
    private fun registerOrientationJSApi() {
        val reader = activity?.assets?.open("orientation.js")?.bufferedReader()
        val source = reader.use {
            it?.readText()
        }
        SDK.registerJsApi("orientation", "com.talvira.webborwer.plugins.Orientation", source!!)
    }
    var currentUrl = ""
    var btns: LinearLayout? = null
    /**
     * Forwards root layout changes to the webview; changes before the webview exists are skipped.
     */
    private val onGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            webview?.onRootViewGlobalLayout(mRootView)
        }
    }

    init {
        this.activity = activity
        this.mRootView = rootView
        btns = LinearLayout(activity)
        mRootView!!.setBackgroundColor(Color.WHITE)
        // This wrapper delegates to the onGlobalLayoutListener field. Layout changes that happen
        // before createWebview are dropped by its null check.
        mRootView!!.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        onGlobalLayoutListener.onGlobalLayout()
                    }
                })
        // ReloadWeb events reload the local page on the main thread and are ignored while webview
        // is null.
        // Kept in disposable so the subscription is disposed when the core stops.
        disposable.add(RxBus.toFlowable(ReloadWeb::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe {
            webview?.loadUrl("file://" + Config.localUrl)
        })

    }
}
