package com.talvira.webborwer.tool

import android.util.Log

object Logger {
    /**
     * Logs the message tagged with the owner's class.
     */
    fun log(owner: Any, message: String) {
        Log.d(owner.javaClass.simpleName.ifEmpty { owner.javaClass.name }, message)
    }
}
