/*
 * Tests the container activity that hosts the web page in a WebView, along with plugins that act
 * on it. Robolectric builds the activity from an intent: an id and url extra chooses the page, and
 * otherwise the local app at Config.localUrl loads. The WebView stays invisible until the page
 * finishes loading, and it forwards back keys and root layout changes to the page. The activity
 * drops its Bluetooth receivers when destroyed. Console messages go to a list that fills in
 * batches, while console log listeners receive them whether or not the console shows. Opening or
 * closing the console is kept in AppSettings, and EApp updates unpack a zip over the local app and
 * reload it.
 */
package com.talvira.webborwer

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.talvira.webborwer.Host.answer
import com.talvira.webborwer.Host.app
import com.talvira.webborwer.Host.assertFails
import com.talvira.webborwer.Host.container
import com.talvira.webborwer.Host.idleUntil
import com.talvira.webborwer.Host.listener
import com.talvira.webborwer.Host.options
import com.talvira.webborwer.Host.page
import com.talvira.webborwer.Host.results
import com.talvira.webborwer.Host.settle
import com.talvira.webborwer.container.ContainerActivity
import com.talvira.webborwer.container.WebappModeListener
import com.talvira.webborwer.event.ConsoleMsg
import com.talvira.webborwer.plugins.BleClient
import com.talvira.webborwer.plugins.BlueCore
import com.talvira.webborwer.plugins.EApp
import com.talvira.webborwer.plugins.Orientation
import com.talvira.webborwer.sp.AppSettings
import com.talvira.webborwer.tool.RxBus
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.util.JSUtil
import io.dcloud.feature.internal.sdk.SDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContainerTest {
    /**
     * An id plus an explicit url, which the container loads in place of the local app.
     */
    private val typed = Intent(app, ContainerActivity::class.java).putExtra("id", "app2").putExtra("url", "https://typed.test/")

    /**
     * The WebView is the first child of the activity's frameLayout.
     */
    private fun ContainerActivity.webView() = findViewById<FrameLayout>(R.id.frameLayout).getChildAt(0) as WebView

    @Test
    fun containerShowsThePageOnceLoadedAndHandsItBack() {
        val activity = container(typed)
        val webView = activity.webView()
        assertEquals("https://typed.test/", shadowOf(webView).lastLoadedUrl)
        // Kept invisible until the page finishes loading.
        assertEquals(View.INVISIBLE, webView.visibility)
        // The registered JS APIs, in this order; each one's source must equal the asset file named
        // after it with a .js suffix.
        assertEquals(listOf("blueCore", "bleClient", "bleService", "eapp", "btService", "btClient", "orientation", "printer"), SDK.jsApis.map { it.name })
        SDK.jsApis.forEach { assertEquals(app.assets.open("${it.name}.js").reader().readText(), it.source) }

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://typed.test/")
        assertEquals(View.VISIBLE, webView.visibility)
        // The WebView hands its key events to its key listener (Robolectric's WebView does not).
        val keys: View.OnKeyListener = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(webView, "getListenerInfo"), "mOnKeyListener")
        // The listener consumes the back key and has the page's window.backPressed() run, rather
        // than leaving the key to the activity.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        idleUntil { shadowOf(webView).lastEvaluatedJavascript == "window.backPressed();" }
        // A back press on the activity must not finish it either.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun rootLayoutChangesReachThePage() {
        val activity = container()
        // The listener sits inside the activity's mEntryProxy and holds the page's IWebview.
        val listener: WebappModeListener = ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(activity, "mEntryProxy"), "listener")
        var laidOut: View? = null
        // Delegates everything to the current IWebview, which must be non-null after setup, and
        // overrides only the layout hook to capture its argument.
        listener.webview = object : IWebview by listener.webview!! {
            override fun onRootViewGlobalLayout(rootView: View?) { laidOut = rootView }
        }
        val root = activity.findViewById<FrameLayout>(R.id.frameLayout)
        // A global layout on the root must reach the page with that same root view.
        root.viewTreeObserver.dispatchOnGlobalLayout()
        assertSame(root, laidOut)
    }

    @Test
    fun aClosedContainerHearsNoMoreBluetoothBroadcasts() {
        // The controller is kept so the activity can be destroyed later.
        val controller = Robolectric.buildActivity(ContainerActivity::class.java).setup()
        val page = page(controller.get())
        // The bond listener is tied to the page of this activity, then given time to take hold.
        BlueCore().onBondStateChange(page, options(id = "bond"))
        settle()
        // After destroy, the bond broadcast below must reach no listener, so no result appears.
        controller.destroy()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, Host.adapter.getRemoteDevice("11:22:33:44:55:99")))
        settle()
        assertTrue(page.results("bond").isEmpty())
    }

    @Test
    fun containerOpensTheLocalAppByDefault() {
        assertEquals("file://" + Config.localUrl, shadowOf(container().webView()).lastLoadedUrl)
    }

    @Test
    fun pageConsoleMessagesReachTheVisibleConsoleInBatches() {
        // Set before the container starts, so the console shows from the outset.
        AppSettings.isShowConsole = true
        val activity = container()
        val chrome = shadowOf(activity.webView()).webChromeClient
        chrome.onConsoleMessage(ConsoleMessage("boom", "index.html", 3, ConsoleMessage.MessageLevel.ERROR))
        chrome.onConsoleMessage(ConsoleMessage("hello", "index.html", 4, ConsoleMessage.MessageLevel.LOG))
        val adapter = activity.console.recyclerView.adapter!!
        // Nothing shows right after the two messages; both arrive together once the main looper
        // idles, which is the batching.
        assertEquals(0, adapter.itemCount)
        idleUntil { adapter.itemCount == 2 }
        // View type 0. The row's text is the message alone, and an ERROR message is drawn red.
        val row = adapter.createViewHolder(activity.console.recyclerView, 0)
        adapter.bindViewHolder(row, 0)
        assertEquals("boom", (row.itemView as TextView).text.toString())
        assertEquals(android.graphics.Color.RED, (row.itemView as TextView).currentTextColor)
    }

    @Test
    fun consoleIsOpenedClosedAndPersistedFromThePage() {
        val activity = container()
        val page = page(activity)
        val eapp = EApp()
        val bleClient = BleClient()
        // Two plugins subscribe to console logs, one with the options form and one with the list
        // form.
        eapp.onConsoleLog(page, options(id = "eappLog"))
        bleClient.onConsoleLog(page, listener("bleLog"))

        // Opening shows the console and stores true in AppSettings; closing hides it with GONE and
        // stores false.
        eapp.openConsole(page, options())
        idleUntil { activity.console.visibility == View.VISIBLE }
        assertEquals(JSUtil.OK, page.answer().status)
        assertTrue(AppSettings.isShowConsole)
        bleClient.closeConsole(page, listener("close"))
        idleUntil { activity.console.visibility == View.GONE }
        assertFalse(AppSettings.isShowConsole)

        // Posted while the console is hidden, the message still reaches both log listeners;
        // bleClient's copy carries the line number 7 as mLineNumber.
        RxBus.post(ConsoleMsg("LOG", "while hidden", "index.html", 7))
        idleUntil { page.results("bleLog").isNotEmpty() }
        assertEquals("while hidden", page.results("eappLog").single().json.getString("msg"))
        assertEquals(7.0, page.results("bleLog").single().json.getDouble("mLineNumber"), 0.0)
        // Waits long enough for any batch to flush, then checks that the hidden console's list got
        // nothing.
        Thread.sleep(400)
        idleUntil { true }
        assertEquals(0, activity.console.recyclerView.adapter!!.itemCount)
    }

    @Test
    fun eappUpdateAppliesTheBundleAndReloadsThePage() {
        val activity = container(typed)
        // The bundle is copied out of the assets into the cache, because update takes a file path.
        val zip = File(app.cacheDir, "app.1.zip")
        app.assets.open("app.1.zip").use { input -> zip.outputStream().use { input.copyTo(it) } }
        val page = page(activity)
        EApp().update(page, options("path" to zip.path))
        assertEquals(JSUtil.OK, page.answer().status)
        // The local app's page now holds the bundle's content, and the WebView loads it again.
        assertTrue(File(Config.localUrl).readText().contains("updated version"))
        idleUntil { shadowOf(activity.webView()).lastLoadedUrl == "file://" + Config.localUrl }
    }

    @Test
    fun eappUpdateFailsWithoutPathOrFile() {
        val page = page()
        // A missing path and a path to no file fail with different messages.
        EApp().update(page, options(id = "none"))
        page.assertFails("path 不能为空", "none")
        EApp().update(page, options("path" to "/missing.zip", id = "missing"))
        page.assertFails("/missing.zip 文件不存在", "missing")
    }

    @Test
    fun orientationAndBluetoothSettingsFromThePage() {
        val activity = container()
        val page = page(activity)
        // The list-form id "none" is never read back; only the activity's state is checked.
        Orientation().landscape(page, listener("none"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        Orientation().portrait(page, listener("none"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        EApp().gotoBluetoothSetting(page, listener("none"))
        // The plugin starts the system Bluetooth settings screen from this activity.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
