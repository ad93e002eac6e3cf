// Stand-in for DCloud's 5+ runtime (io.dcloud), which no registry serves: only what this app calls.
package io.dcloud.common.DHInterface

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebView
import io.dcloud.common.adapter.ui.ReceiveJSValue

/**
 * A page of the runtime, as its plugins and the container see it.
 */
interface IWebview {
    val activity: Activity
    val context: Context

    fun obtainFrameView(): IFrameView

    fun obtainWebview(): WebView

    fun evalJS(script: String)

    fun evalJS(script: String, callback: ReceiveJSValue.ReceiveJSValueCallback)

    fun canGoBack(): Boolean

    fun loadUrl(url: String)

    fun onRootViewGlobalLayout(rootView: View?)

    /**
     * The frame that holds the page.
     */
    interface IFrameView {
        fun obtainMainView(): View
    }
}
