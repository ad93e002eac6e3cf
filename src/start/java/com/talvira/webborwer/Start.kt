/*
 * Follows the app from activity to activity. Each started intent is built and set up, a page in
 * R.id.frameLayout is reported as loaded, and the main looper is idled until the activity starts
 * another. The run ends when none comes within the wait, then lists the files under
 * Config.targetDir.
 */
package com.talvira.webborwer

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import io.dcloud.feature.internal.sdk.SDK
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start, with Robolectric as the Android host: launches the app through its manifest with its
 * permissions granted, starts each activity that the app asks for in turn, lets the page load and
 * prints what it shows. Run it with `mvn test -Dtest=Start` (add -Ddev=true for the developer variant).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val permissions = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        // All requested permissions are granted up front so no permission request holds up the
        // chain; the !! fails if the manifest requests none.
        shadowOf(app).grantPermissions(*permissions!!)
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            println("Activity: ${activity.javaClass.simpleName} ${intent.extras?.keySet()?.associateWith { intent!!.extras?.get(it) } ?: ""}")
            activity.findViewById<FrameLayout?>(R.id.frameLayout)?.let { showPage(it) }
            // Cleared so the loop ends unless the wait below finds a new intent.
            intent = null
            // Up to 300 rounds of idling and 10 ms sleeps, about 3 seconds, give work on other
            // threads time to post its next activity.
            for (i in 0 until 300) {
                shadowOf(Looper.getMainLooper()).idle()
                intent = shadowOf(activity).nextStartedActivity
                if (intent != null) break
                Thread.sleep(10)
            }
        }
        val root = File(Environment.getExternalStorageDirectory(), Config.targetDir)
        root.walkTopDown().filter { it.isFile }.forEach { println("File: ${it.relativeTo(root)} (${it.length()} bytes)") }
    }

    private fun showPage(frame: FrameLayout) {
        val webView = frame.getChildAt(0) as WebView
        // The shadow WebView loads nothing, so its client's onPageFinished is called by hand with
        // the last loaded URL.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
        println("Page: ${shadowOf(webView).lastLoadedUrl} (${if (webView.visibility == android.view.View.VISIBLE) "shown" else "hidden"})")
        println("JS APIs: ${SDK.jsApis.joinToString { "${it.name} -> ${it.className}" }}")
    }
}
