/*
 * Holds the fixed app name, the default id and the on-device location of the unpacked web app.
 */
package com.talvira.webborwer

import android.os.Environment
import java.io.File

object Config {
    val appName = "production"
    val id = "id"

    /**
     * This is lazy, so targetDir, declared below, is already set when it is read. It resolves to
     * <external storage>/.talvira_web/apps/production/index.html.
     */
    val localUrl: String by lazy {
        File(Environment.getExternalStorageDirectory(), targetDir).absolutePath + File.separator + appName + File.separator + "index.html"
    }

    val targetDir = ".talvira_web/apps/"
}
