package com.talvira.webborwer.util

import com.talvira.webborwer.Config
import java.io.File

object UpdateZip {
    /**
     * Unzips a web bundle over the local app, so that Config.localUrl serves the updated page.
     */
    fun update(zipFile: File) {
        ZipUtils.UnZipFolder(zipFile.absolutePath, File(Config.localUrl).parent!!)
    }
}
