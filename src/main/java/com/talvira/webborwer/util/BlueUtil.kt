package com.talvira.webborwer.util

import android.bluetooth.BluetoothAdapter

object BlueUtil {
    /**
     * One advertisement structure: its length byte, its AD type and its data.
     */
    class AdRecord(val length: Int, val type: Int, val data: ByteArray)

    /**
     * Asks the adapter to turn on and answers whether it took the request: the radio comes on
     * after this returns.
     */
    fun enable(adapter: BluetoothAdapter): Boolean = adapter.enable()

    /**
     * Splits an advertisement record into its length-type-data structures, up to the first empty
     * or cut-off one.
     */
    fun ParseRecord(scanRecord: ByteArray): List<AdRecord> {
        val records = mutableListOf<AdRecord>()
        var index = 0
        while (index < scanRecord.size) {
            val length = scanRecord[index].toInt() and 0xFF
            if (length == 0 || index + length >= scanRecord.size) break
            records.add(AdRecord(length, scanRecord[index + 1].toInt() and 0xFF, scanRecord.copyOfRange(index + 2, index + length + 1)))
            index += length + 1
        }
        return records
    }
}
