package com.talvira.webborwer.util

import java.io.File
import java.util.zip.ZipFile

object ZipUtils {
    /**
     * Unzips the file at zipPath into the folder outPath; throws on a file that is not a zip.
     */
    fun UnZipFolder(zipPath: String, outPath: String) {
        ZipFile(zipPath).use { zip ->
            for (entry in zip.entries()) {
                val target = File(outPath, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }
}
