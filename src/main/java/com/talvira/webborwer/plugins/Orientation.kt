/*
 * Lets the web page lock the hosting activity to landscape or portrait by setting its requested
 * orientation; neither call sends a reply to the page.
 */
package com.talvira.webborwer.plugins

import android.content.pm.ActivityInfo
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.DHInterface.StandardFeature
import org.json.JSONArray

class Orientation : StandardFeature() {

    fun landscape(webView: IWebview, array: JSONArray) {
        webView.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    fun portrait(webView: IWebview, array: JSONArray) {
        webView.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
