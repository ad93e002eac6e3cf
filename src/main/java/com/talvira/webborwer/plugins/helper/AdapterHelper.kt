/*
 * Holds one shared Bluetooth adapter reference: open fetches the default adapter and enables it if
 * needed, close drops it, and safe runs a block only while isEnable sees it enabled. open, close
 * and a refused safe call report through the callback as success or fail followed by complete, so
 * open must run before safe.
 */
package com.talvira.webborwer.plugins.helper

import android.bluetooth.BluetoothAdapter

import com.talvira.webborwer.util.BlueUtil

object AdapterHelper {

    private var adapter: BluetoothAdapter? = null

    fun open(cb: BlueCallback) {
        adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            cb.fail("打开蓝牙失败")
            cb.complete()
            return
        }
        adapter?.let {
            var isOpen = it.isEnabled
            if (!isOpen) {
                // The return value of BlueUtil.enable is taken as the new state; false reports
                // failure.
                isOpen = BlueUtil.enable(it)
            }
            if (isOpen) {
                cb.success()
                cb.complete()
            } else {
                cb.fail("打开蓝牙失败")
                cb.complete()
            }
        }
    }

    fun close(cb: BlueCallback) {
        adapter?.cancelDiscovery()
        // Clearing the reference makes isEnable return false until open runs again.
        adapter = null
        cb.success()
        cb.complete()
    }

    fun safe(cb: BlueCallback, block: (BluetoothAdapter) -> Unit) {
        if (isEnable()) {
            block(adapter!!)
        } else {
            cb.fail("蓝牙没打开")
            cb.complete()
        }
    }

    fun isEnable(): Boolean {
        return adapter?.let {
            if (it.isEnabled) {
                return true
            } else {
                return false
            }
        } ?: false
    }
}
