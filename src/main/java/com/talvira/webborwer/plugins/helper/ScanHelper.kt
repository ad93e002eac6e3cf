/*
 * Starts or stops classic discovery and the LE scan together on the adapter that
 * AdapterHelper.safe passes in. It then posts a BleScanEvent with the new scanning state and
 * reports success and completion. stop must pass the same bleScanCallback that start registered.
 */
package com.talvira.webborwer.plugins.helper

import com.talvira.webborwer.event.BleScanEvent
import com.talvira.webborwer.tool.RxBus

/**
 * Classic discovery and the LE scan, started and stopped together.
 */
object ScanHelper {
    fun start(cb: BlueCallback) {
        AdapterHelper.safe(cb) {
            it.startDiscovery()
            it.startLeScan(BluetoothStateReceiver.bleScanCallback)
            RxBus.post(BleScanEvent(true))
            cb.success()
            cb.complete()
        }
    }

    fun stop(cb: BlueCallback) {
        AdapterHelper.safe(cb) {
            it.cancelDiscovery()
            it.stopLeScan(BluetoothStateReceiver.bleScanCallback)
            RxBus.post(BleScanEvent(false))
            cb.success()
            cb.complete()
        }
    }
}
