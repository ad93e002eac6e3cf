/*
 * Embeds an io.dcloud H5 app runtime (EntryProxy) in an Activity and forwards lifecycle, key,
 * menu, configuration and activity-result callbacks to it. onCreate builds the layout, installs
 * the Bluetooth receiver, creates the proxy once and subscribes to two RxBus streams that drive an
 * on-screen console. Both subscriptions share one CompositeDisposable, which onDestroy disposes.
 * The menu, key and new-intent overrides dereference mEntryProxy with !!, so they depend on
 * installH5Plus having run in onCreate. getResources pins the font scale to the default.
 */
package com.talvira.webborwer.container

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.FrameLayout

import com.talvira.webborwer.Config
import com.talvira.webborwer.R
import com.talvira.webborwer.event.ConsoleMsg
import com.talvira.webborwer.event.NaviteConsole
import com.talvira.webborwer.plugins.helper.BluetoothStateReceiver
import com.talvira.webborwer.sp.AppSettings
import com.talvira.webborwer.tool.Logger
import com.talvira.webborwer.tool.RxBus
import com.talvira.webborwer.widget.Console

import io.dcloud.EntryProxy
import io.dcloud.common.DHInterface.ISysEventListener
import io.dcloud.feature.internal.sdk.SDK
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class ContainerActivity : Activity() {
    internal var doHardAcc = true

    internal var mEntryProxy: EntryProxy? = null
    /**
     * Holds both RxBus subscriptions so onDestroy can cancel them together.
     */
    private val disposable = CompositeDisposable()

    /**
     * Must not be read before setContentView; its first reads happen later in onCreate, after the
     * layout is set.
     */
    val console: Console by lazy { findViewById<Console>(R.id.console) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_container)
        BluetoothStateReceiver.install(this)

        Logger.log(this, "appUrl:$appUrl")
        installH5Plus(savedInstanceState)

        // Messages are gathered on a new thread in 250 ms windows, and empty windows are dropped.
        // Each remaining batch is appended on the main thread only while the console is visible,
        // so messages that arrive while it is hidden are lost. For example, five messages within
        // one window become a single append of five.
        disposable.add(RxBus.toFlowable(ConsoleMsg::class.java)
                .observeOn(Schedulers.newThread())
                .buffer(250, TimeUnit.MILLISECONDS)
                .filter { msgList -> msgList.size != 0 }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { list -> if (console.visibility == View.VISIBLE) console.append(list) })

        // Opening the console clears its old text. The choice is saved in AppSettings so that the
        // line after this block restores it on the next create.
        disposable.add(RxBus.toFlowable(NaviteConsole::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    if (event.open) {
                        console.clear()
                    }
                AppSettings.isShowConsole = event.open
                    console.visibility = if (event.open) View.VISIBLE else View.GONE
                })
        console.visibility = if (AppSettings.isShowConsole) View.VISIBLE else View.GONE
    }


    /**
     * The id and url extras from the launching intent override the Config defaults when present.
     */
    val appId: String
        get() = intent.getStringExtra("id") ?: Config.id

    val appUrl: String
        get() = intent.getStringExtra("url") ?: Config.localUrl


    /**
     * The null check makes the runtime initialize only once per activity instance. The listener
     * receives the frame layout that hosts the app, plus its id and url.
     */
    fun installH5Plus(savedInstanceState: Bundle?) {
        if (mEntryProxy == null) {
            val frameLayout = findViewById<FrameLayout>(R.id.frameLayout)
            val listener = WebappModeListener(this, frameLayout)
            listener.appId = appId
            listener.appUrl = appUrl
            mEntryProxy = EntryProxy.init(this, listener)
            mEntryProxy!!.onCreate(this, savedInstanceState, SDK.IntegratedMode.WEBVIEW, null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return mEntryProxy!!.onActivityExecute(this, ISysEventListener.SysEventType.onCreateOptionMenu, menu) as Boolean
    }

    override fun onPause() {
        super.onPause()
        if (mEntryProxy != null) {
            mEntryProxy!!.onPause(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (mEntryProxy != null) {
            mEntryProxy!!.onResume(this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Infix or binds tighter than !=, so the intent is forwarded unless its flags equal
        // exactly this three-flag combination.
        if (intent.flags != Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
            mEntryProxy!!.onNewIntent(this, intent)
        }
    }

    override fun onDestroy() {
        Log.e("tag", "'d")
        super.onDestroy()
        BluetoothStateReceiver.dispose()
        disposable.dispose()
        disposable.clear()
        if (mEntryProxy != null) {
            mEntryProxy!!.onStop(this)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The runtime sees each key first. A true result means it consumed the key; otherwise
        // default handling runs.
        val ret = mEntryProxy!!.onActivityExecute(this, ISysEventListener.SysEventType.onKeyDown, arrayOf<Any?>(keyCode, event)) as Boolean
        if (ret) return ret
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val ret = mEntryProxy!!.onActivityExecute(this, ISysEventListener.SysEventType.onKeyUp, arrayOf<Any?>(keyCode, event)) as Boolean
        return if (ret) ret else super.onKeyUp(keyCode, event)

    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        val ret = mEntryProxy!!.onActivityExecute(this, ISysEventListener.SysEventType.onKeyLongPress, arrayOf<Any?>(keyCode, event)) as Boolean
        return if (ret) ret else super.onKeyLongPress(keyCode, event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Reading resources here runs the override below, which resets a non-default font scale
        // before the orientation is read.
        if (newConfig.fontScale != 1f)//非默认值
            resources
        try {
            // Orientation comes from the current resources rather than newConfig, and any
            // exception, including one from super, is printed and swallowed.
            val orientation = this.resources.configuration.orientation
            if (mEntryProxy != null) {
                mEntryProxy!!.onConfigurationChanged(this, orientation)
            }
            super.onConfigurationChanged(newConfig)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Every resource lookup checks the scale. A user scale such as 1.3 is replaced by a default
     * Configuration, so text stays at scale 1.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        //禁止系统改变字体大小
        if (res.configuration.fontScale != 1f) {
            val newConfig = Configuration()
            newConfig.setToDefaults()//设置默认
            res.updateConfiguration(newConfig, res.displayMetrics)
        }
        return res
    }


    /**
     * Results go only to the runtime; the superclass handler is not called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (mEntryProxy != null) {
            mEntryProxy!!.onActivityExecute(this, ISysEventListener.SysEventType.onActivityResult, arrayOf<Any?>(requestCode, resultCode, data))
        }
    }

    /**
     * Back keys still reach the runtime through onKeyDown and onKeyUp; only the default finish is
     * suppressed here.
     */
    override fun onBackPressed() {
// 禁用掉
    }


}
