package com.talvira.webborwer.sp

import android.content.Context
import android.content.SharedPreferences
import com.talvira.webborwer.App

/**
 * The app's persistent settings, kept in its SharedPreferences.
 */
object AppSettings {
    private val sp: SharedPreferences
        get() = App.shared.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /** The URL that MainActivity last opened. */
    var url: String
        get() = sp.getString("url", "") ?: ""
        set(value) = sp.edit().putString("url", value).apply()

    /** True until the first launch has unpacked the web app. */
    var isFirstLauch: Boolean
        get() = sp.getBoolean("isFirstLauch", true)
        set(value) = sp.edit().putBoolean("isFirstLauch", value).apply()

    /** Whether the container shows the native console. */
    var isShowConsole: Boolean
        get() = sp.getBoolean("isShowConsole", false)
        set(value) = sp.edit().putBoolean("isShowConsole", value).apply()
}
