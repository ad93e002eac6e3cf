/*
 * Turns the callback ids that a JavaScript bridge call supplies into replies to the webview via
 * JSUtil.execCallback. The ids come either from a JSON options string (its callback and complete
 * keys) or from positional array entries. success and fail share one id and carry a serialized
 * BlueResult with status OK or ERROR, while complete uses the separate complete id. keep is
 * forwarded to every execCallback call, and canUse checks location permission and BLE state before
 * an operation.
 */
package com.talvira.webborwer.plugins.helper

import android.Manifest

import com.clj.fastble.BleManager
import com.google.gson.Gson
import com.yanzhenjie.permission.AndPermission

import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.util.JSUtil
import io.reactivex.Observable

import org.json.JSONArray
import org.json.JSONObject

class BlueCallback {
    internal val web: IWebview
    /**
     * Parsed options; stays empty for the positional constructor or an empty array.
     */
    var map: Map<String, Any> = emptyMap()
    var keep = false
    private var successAndFailId: String? = null
    private var completeId: String? = null

    val callbackId: String?
        get() = successAndFailId

    constructor(web: IWebview, successAndFailId: String, completeId: String) {
        this.web = web
        this.successAndFailId = successAndFailId
        this.completeId = completeId
    }

    /**
     * @param isOptions 是java传过来的选项，还是js传过来的javascript key。
     */
    constructor(web: IWebview, array: JSONArray, isOptions: Boolean = true) {
        this.web = web
        // Element 0 is a JSON object string, e.g. {"callback":"cb1","complete":"cb2"} yields ids
        // cb1 and cb2; a non-string value leaves the id null because of as?.
        if (isOptions) {
            if (array.length() > 0) {
                val s = array.optString(0)
                val gson = Gson()
                map = gson.fromJson(s, Map::class.java) as Map<String, Any>
                if (map.containsKey("callback")) {
                    successAndFailId = map["callback"] as? String
                }

                if (map.containsKey("complete")) {
                    completeId = map["complete"] as? String
                }
            }
        } else {
            // Element 0 is the success/fail id and element 1 the complete id; missing entries stay
            // null, so those replies are skipped.
            if (array.length() > 0) {
                successAndFailId = array.optString(0)
            }

            if (array.length() > 1) {
                completeId = array.optString(1)
            }
        }
    }

    fun canUse(requestPermission: Boolean = true): Observable<Boolean> {

        // 是否可以使用，包括是否打开、是否支持
        fun isBleReady(): Boolean {
            if (!BleManager.getInstance().isBlueEnable()) {
                fail(BlueErrorType.disable)
                return false
            }

            if (!BleManager.getInstance().isSupportBle()) {
                fail(BlueErrorType.unSupport)
                return false
            }
            return true
        }

        if (requestPermission) {
            // Emits only once the permission prompt resolves: denial errors with the denied
            // permission names joined by commas, and a grant emits the readiness result.
            return Observable.create<Boolean> { observer ->
                AndPermission.with(web.activity)
                        .runtime()
                        .permission(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                        .onDenied {
                            observer.onError(RuntimeException("${it.joinToString(",")}没有授权"))
                            observer.onComplete()
                        }
                        .onGranted {
                            observer.onNext(isBleReady())
                            observer.onComplete()
                        }.start()
            }
        } else {
            // Observable.just evaluates its argument eagerly, so the check and any fail reply
            // happen when canUse is called, not on subscription.
            return Observable.just(isBleReady())
        }
    }

    fun success(map: Map<String, Any>) {
        val result = BlueResult()
        val json = Gson().toJson(result)
        val obj = JSONObject(json)
        // Each entry is put into the BlueResult JSON; the mapValues result is discarded.
        map.mapValues {
            obj.put(it.key, it.value)
            it.value
        }
        if (successAndFailId != null) {
            JSUtil.execCallback(web, successAndFailId, obj, JSUtil.OK, keep)
        }
    }

    /**
     * 兼容javascript callback，key，value
     * @param key
     * @param any
     */
    fun success(key: String? = null, any: Any? = null) {
        val result = BlueResult()
        val json = Gson().toJson(result)
        val obj = JSONObject(json)
        // A null key or null value sends the bare BlueResult; otherwise one pair is added, e.g.
        // success("devices", list).
        when (key) {
            null -> {
            }
            else -> {
                if (any != null) {
                    obj.put(key, any)
                }
            }
        }
        if (successAndFailId != null) {
            JSUtil.execCallback(web, successAndFailId, obj, JSUtil.OK, keep)
        }
    }

    fun fail(error: BlueErrorType = BlueErrorType.unknow) {
        val result = BlueResult()
        result.setCode(error.code)
        result.setMessage(error.msg ?: "unknow")
        val json = Gson().toJson(result)
        val obj = JSONObject(json)
        if (successAndFailId != null) {
            JSUtil.execCallback(web, successAndFailId, obj, JSUtil.ERROR, keep)
        }
    }

    fun fail(error: String) {
        val result = BlueResult()
        // Free-text errors always use code -1, outside the enum codes.
        result.setCode(-1)
        result.setMessage(error)
        val json = Gson().toJson(result)
        val obj = JSONObject(json)
        if (successAndFailId != null) {
            JSUtil.execCallback(web, successAndFailId, obj, JSUtil.ERROR, keep)
        }
    }

    fun complete() {
        if (completeId != null) {
            // Sends an empty string payload with OK status.
            JSUtil.execCallback(web, completeId, "", JSUtil.OK, keep)
        }
    }
}
