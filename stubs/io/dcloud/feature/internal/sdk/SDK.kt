// Stand-in for DCloud's 5+ runtime (io.dcloud), which no registry serves: only what this app calls.
package io.dcloud.feature.internal.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import io.dcloud.common.DHInterface.ICore
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.DHInterface.IWebviewStateListener
import io.dcloud.common.adapter.ui.ReceiveJSValue

/**
 * The runtime's integration API: JS API registry and pages. No JS engine runs here, so a run reads
 * what a page was given from [jsApis] and [Page.scripts].
 */
object SDK {
    enum class IntegratedMode { WEBVIEW }

    class JsApi(val name: String, val className: String, val source: String)

    /** The registered JS APIs, in order of registration. */
    val jsApis = mutableListOf<JsApi>()

    /** The stand-in's core needs no set-up. */
    fun initSDK(core: ICore) {
    }

    fun requestAllFeature() {
    }

    fun registerJsApi(name: String, className: String, source: String) {
        jsApis.removeAll { it.name == name }
        jsApis.add(JsApi(name, className, source))
    }

    /**
     * Makes the page, reports it with (-1, page), loads the URL (a bare path as a file URL) and
     * reports (1, page) once it has loaded, after the registered APIs have been evaluated in it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun createWebview(activity: Activity, url: String, appId: String, listener: IWebviewStateListener): IWebview {
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        val page = Page(activity, webView, appId)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, loaded: String?) {
                jsApis.forEach { page.evalJS(it.source) }
                listener.onCallBack(1, page)
            }
        }
        listener.onCallBack(-1, page)
        page.loadUrl(if (url.startsWith("/")) "file://$url" else url)
        return page
    }

    fun attach(root: ViewGroup?, webview: IWebview) {
        root?.addView(webview.obtainFrameView().obtainMainView(),
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * A page over an android.webkit.WebView.
     */
    class Page(override val activity: Activity, private val webView: WebView, val appId: String) : IWebview {
        /** Every script evaluated in the page, in order. */
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
        private val main = Handler(Looper.getMainLooper())

        override val context: Context
            get() = activity

        override fun obtainFrameView() = object : IWebview.IFrameView {
            override fun obtainMainView(): View = webView
        }

        override fun obtainWebview() = webView

        override fun evalJS(script: String) = evalJS(script) { null }

        override fun evalJS(script: String, callback: ReceiveJSValue.ReceiveJSValueCallback) {
            scripts.add(script)
            main.post { webView.evaluateJavascript(script) { callback.callback(it) } }
        }

        override fun canGoBack() = webView.canGoBack()

        override fun loadUrl(url: String) = webView.loadUrl(url)

        override fun onRootViewGlobalLayout(rootView: View?) {
        }
    }
}
