// Stand-in for DCloud's 5+ runtime (io.dcloud), which no registry serves: only what this app calls.
package io.dcloud.common.adapter.ui

object ReceiveJSValue {
    /**
     * Gets the value that an evaluated script returned.
     */
    fun interface ReceiveJSValueCallback {
        fun callback(value: String?): String?
    }
}
