/*
 * Copies an asset to a path under external storage on a new thread, then posts onSuccess, or
 * onFailed with the exception text, to the main looper. The single instance holds the application
 * context and the callback. Both setters return the instance so calls chain, and the callback must
 * be set before copyAssetsToSD to be told the result.
 */
package com.talvira.webborwer.util

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Copies assets to external storage off the main thread and reports on the main thread.
 */
class FileUtils private constructor(private val context: Context) {
    private var callback: FileOperateCallback? = null
    private val main = Handler(Looper.getMainLooper())

    fun setFileOperateCallback(callback: FileOperateCallback) = apply { this.callback = callback }

    /**
     * Copies the asset to targetPath, relative to the root of external storage.
     */
    fun copyAssetsToSD(assetName: String, targetPath: String) = apply {
        // Read now, so a callback set later is not told of this copy.
        val callback = callback
        Thread {
            val error = try {
                val target = File(Environment.getExternalStorageDirectory(), targetPath)
                target.parentFile?.mkdirs()
                context.assets.open(assetName).use { input -> target.outputStream().use { input.copyTo(it) } }
                null
            } catch (e: Exception) {
                e.toString()
            }
            main.post { if (error == null) callback?.onSuccess() else callback?.onFailed(error) }
        }.start()
    }

    interface FileOperateCallback {
        fun onSuccess()

        fun onFailed(error: String)
    }

    companion object {
        private var instance: FileUtils? = null

        fun getInstance(context: Context) =
            instance ?: FileUtils(context.applicationContext).also { instance = it }
    }
}
