package com.talvira.webborwer

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import com.talvira.webborwer.container.ContainerActivity
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.bridge.BridgeService
import com.yanzhenjie.permission.bridge.IBridge
import io.dcloud.common.util.JSUtil
import io.dcloud.feature.internal.sdk.SDK
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What a test does in the place of the Android host, the user and the 5+ runtime: starts the
 * container, hands plugins a page and their arguments, reads what the page got back.
 */
object Host {
    val app get() = RuntimeEnvironment.getApplication()!!

    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    /** The options form, with success/fail callback id [id] and complete id "[id].done". */
    fun options(vararg pairs: Pair<String, Any?>, id: String = "ok") =
        JSONArray().put(JSONObject(mapOf(*pairs, "callback" to id, "complete" to "$id.done")).toString())

    /** The listener form: [ id, "[id].done" ]. */
    fun listener(id: String) = JSONArray().put(id).put("$id.done")

    fun container(intent: Intent = Intent(app, ContainerActivity::class.java)): ContainerActivity =
        Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()

    fun page(activity: Activity = container()) = SDK.Page(activity, WebView(activity), "test")

    class Result(val status: Int, val message: String) {
        val json get() = JSONObject(message)
    }

    private val callback = Regex("""window\.plus\.bridge\.callback\((".*?"), (\d+), (.*), (true|false)\);""")

    /** What the plugins handed to the page's callback [id], in order. */
    fun SDK.Page.results(id: String) = scripts.toList().mapNotNull { callback.matchEntire(it) }
        .filter { JSONArray("[${it.groupValues[1]}]").getString(0) == id }
        .map { Result(it.groupValues[2].toInt(), it.groupValues[3]) }

    /** Waits for the only answer to [id] and the complete call after it. */
    fun SDK.Page.answer(id: String = "ok"): Result {
        idleUntil { results(id).isNotEmpty() && results("$id.done").isNotEmpty() }
        return results(id).single()
    }

    fun SDK.Page.assertFails(message: String, id: String = "ok") {
        val result = answer(id)
        assertEquals(JSUtil.ERROR, result.status)
        assertEquals(message, result.json.getString("message"))
    }

    /** Runs the main looper until the condition holds, giving the app's other threads time. */
    fun idleUntil(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Lets subscriptions made on other threads take hold. */
    fun settle() {
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun grantAll() = shadowOf(app).grantPermissions(
        *app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)

    /** Bluetooth on, BLE supported and location granted. */
    fun bluetoothOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    /** The user denies the system's permission dialog that AndPermission asks for. */
    fun denyPermissionDialog() {
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BridgeService::class.java), object : IBridge.Stub() {
            override fun requestPermission(suffix: String, permissions: Array<String>) =
                app.sendBroadcast(Intent(AndPermission.bridgeAction(app, suffix)))
            override fun requestAppDetails(suffix: String) {}
            override fun requestInstall(suffix: String) {}
            override fun requestOverlay(suffix: String) {}
            override fun requestAlertWindow(suffix: String) {}
            override fun requestNotify(suffix: String) {}
            override fun requestNotificationListener(suffix: String) {}
            override fun requestWriteSetting(suffix: String) {}
        })
    }
}
