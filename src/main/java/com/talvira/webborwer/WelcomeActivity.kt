/*
 * A splash screen that requests storage, phone-state, camera and location permissions, then
 * decides whether to unpack the bundled web app before moving on. Once permissions are granted,
 * copyAndUnzip copies the production.zip asset to external storage. On the copy callback it
 * extracts the zip into the production folder, and enter then starts the next screen. On denial
 * only a toast is shown and nothing is launched.
 */
package com.talvira.webborwer

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.talvira.webborwer.container.ContainerActivity
import com.talvira.webborwer.sp.AppSettings
import com.talvira.webborwer.util.FileUtils
import com.talvira.webborwer.util.ZipUtils
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import java.io.File

class WelcomeActivity : AppCompatActivity() {

    val zipName = Config.appName + ".zip"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        AndPermission.with(this)
                .runtime()
                .permission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                )
                .onGranted(object : Action<List<String>> {
                    override fun onAction(list: List<String>) {
                        // BuildConfig.DEV is checked first, so dev builds re-extract on every
                        // launch. Other builds extract only while isFirstLauch is true.
                        when {
                            BuildConfig.DEV -> copyAndUnzip()
                            AppSettings.isFirstLauch -> {
                                copyAndUnzip()
                            }
                            else -> enter()
                        }
                    }
                }).onDenied(object : Action<List<String>> {
                    override fun onAction(list: List<String>) {
                        Toast.makeText(this@WelcomeActivity, "没有读写权限，不能使用", Toast.LENGTH_SHORT).show()
                    }
                })
                .start()

    }

    private fun copyAndUnzip() {
        val rootDir = File(Environment.getExternalStorageDirectory(), Config.targetDir)
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }

        // This is the extraction target, for example <external
        // storage>/.talvira_web/apps/production, the folder that Config.localUrl points into. It
        // is removed first so that no files from an earlier extraction remain.
        val dir = File(rootDir.absolutePath + File.separator + Config.appName)

        if (dir.exists()) {
            dir.deleteRecursively()
        }

        val zipFile = File(Environment.getExternalStorageDirectory(), Config.targetDir + Config.appName + ".zip")

        // A stale zip is deleted so that the asset copy writes a fresh file.
        if (zipFile.exists()) {
            zipFile.delete()
        }

        // The callback is set before copyAssetsToSD starts the copy, so it is in place when the
        // copy reports back.
        FileUtils.getInstance(this).setFileOperateCallback(object : FileUtils.FileOperateCallback {
            override fun onSuccess() {
                try {
                    ZipUtils.UnZipFolder(zipFile.absolutePath, dir.absolutePath)
                    // Cleared only after a successful extraction, so a failed unzip is retried on
                    // the next launch.
                    AppSettings.isFirstLauch = false
                    enter()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this@WelcomeActivity, "解压文件出错", Toast.LENGTH_SHORT).show()
                }

            }

            override fun onFailed(error: String) {
                Toast.makeText(this@WelcomeActivity, "复制assets文件出错", Toast.LENGTH_SHORT).show()
            }
        })

        FileUtils.getInstance(this).copyAssetsToSD(zipName, Config.targetDir + Config.appName + ".zip")
    }

    fun enter() {
        // Dev builds go to MainActivity to pick an id and URL. Other builds open ContainerActivity
        // directly with no extras.
        if (BuildConfig.DEV) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            return
        }
        val intent = Intent(this, ContainerActivity::class.java)
        startActivity(intent)
    }
}
