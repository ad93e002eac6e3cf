/*
 * A developer launcher screen that opens ContainerActivity in one of several ways. It can pass an
 * id and URL typed by the user, the bundled default page, no extras at all, or the page produced
 * after copying and applying a bundled update zip. The URL field is prefilled from
 * AppSettings.url, and onGo saves the typed value back there before launching.
 */
package com.talvira.webborwer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.EditText
import com.talvira.webborwer.container.ContainerActivity
import com.talvira.webborwer.sp.AppSettings
import com.talvira.webborwer.util.FileUtils
import com.talvira.webborwer.util.UpdateZip
import java.io.File

class MainActivity : Activity() {

    val zipName = Config.appName + ".zip"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<EditText>(R.id.urltv).setText(AppSettings.url)
    }

    /**
     * Uses the fixed id and the local index.html path rather than the text fields.
     */
    fun goDefault() {
        val intent = Intent(this, ContainerActivity::class.java)
        intent.putExtra("id", Config.id)
        intent.putExtra("url", Config.localUrl)
        startActivity(intent)
    }


    fun onGo(view: View) {
        val id = findViewById<EditText>(R.id.idtv).text.toString()
        val url = findViewById<EditText>(R.id.urltv).text.toString()
        val intent = Intent(this, ContainerActivity::class.java)
        // Saved before launching so that the next onCreate prefills the same URL.
        AppSettings.url = url
        intent.putExtra("id", id)
        intent.putExtra("url", url)
        startActivity(intent)
    }

    /**
     * Starts the container with no id or url extras.
     */
    fun onLocal(view: View) {
        val intent = Intent(this, ContainerActivity::class.java)
        startActivity(intent)
    }

    fun onUpdate(view: View) {
        val rootDir = File(Environment.getExternalStorageDirectory(), Config.targetDir)
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }

        // The asset name app.1.zip serves both as the copy source and as the file handed to
        // UpdateZip.
        val filePath = File(rootDir, "app.1.zip")
        val targetPath = Config.targetDir + "app.1.zip"

        FileUtils.getInstance(this).setFileOperateCallback(object : FileUtils.FileOperateCallback {
            override fun onSuccess() {
                // The id is read when the copy finishes, not when the button was pressed.
                UpdateZip.update(filePath)
                val id = findViewById<EditText>(R.id.idtv).text.toString()
                val intent = Intent(this@MainActivity, ContainerActivity::class.java)
                intent.putExtra("id", id)
                intent.putExtra("url", Config.localUrl)
                startActivity(intent)
            }

            override fun onFailed(error: String) {

            }
        })

        FileUtils.getInstance(this).copyAssetsToSD("app.1.zip", targetPath)
    }
}
