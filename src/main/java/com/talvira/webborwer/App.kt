/*
 * Sets up process-wide state when the application starts. It stores the instance in shared, hides
 * the console through AppSettings and initialises the image loader. It then configures the single
 * BleManager and its scan rule.
 */
package com.talvira.webborwer

import com.clj.fastble.BleManager
import com.clj.fastble.scan.BleScanRuleConfig
import com.talvira.webborwer.sp.AppSettings
import io.dcloud.application.DCloudApplication
import io.dcloud.common.util.ImageLoaderUtil

class App : DCloudApplication() {
    override fun onCreate() {
        super.onCreate()
        // This is assigned before the BLE setup below reads App.shared. Because shared is
        // lateinit, reading it before this line runs throws.
        shared = this
        AppSettings.isShowConsole = false
        ImageLoaderUtil.initImageLoader(this)
        ImageLoaderUtil.initImageLoaderL(this)


        BleManager.getInstance().init(App.shared)
        // There are no reconnect attempts (count 0, 5000 ms interval), writes are split into
        // 20-byte chunks, connections time out after 10000 ms and operations after 5000 ms.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(0, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(10000).operateTimeout = 5000

        val scanRuleConfig = BleScanRuleConfig.Builder()
                .setAutoConnect(false)      // 连接时的autoConnect参数
                .setScanTimeOut(20000)              // 扫描超时时间
                .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
        BleManager.getInstance().bluetoothAdapter
    }


    companion object {
        @JvmStatic
        lateinit var shared: App
            private set
    }
}
