// Stand-in for DCloud's 5+ runtime (io.dcloud), which no registry serves: only what this app calls.
package io.dcloud

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.dcloud.common.DHInterface.ICore
import io.dcloud.common.DHInterface.ISysEventListener
import io.dcloud.feature.internal.sdk.SDK

/**
 * The runtime's entry for an activity: brings the core up and hears the activity's events.
 */
class EntryProxy private constructor(private val listener: ICore.ICoreStatusListener) {
    private val core = object : ICore {}

    fun onCreate(activity: Activity, savedInstanceState: Bundle?, mode: SDK.IntegratedMode, extra: Any?) {
        listener.onCoreReady(core)
        listener.onCoreInitEnd(core)
    }

    /**
     * Answers whether the runtime consumed the event: the stand-in consumes none.
     */
    fun onActivityExecute(activity: Activity, type: ISysEventListener.SysEventType, args: Any?): Any = false

    fun onPause(activity: Activity) {
    }

    fun onResume(activity: Activity) {
    }

    /**
     * Stops the core, which tells the listener.
     */
    fun onStop(activity: Activity) {
        listener.onCoreStop()
    }

    fun onNewIntent(activity: Activity, intent: Intent) {
    }

    fun onConfigurationChanged(activity: Activity, orientation: Int) {
    }

    companion object {
        @JvmStatic
        fun init(activity: Activity, listener: ICore.ICoreStatusListener): EntryProxy = EntryProxy(listener)
    }
}
