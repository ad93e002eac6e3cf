/*
 * Robolectric tests of the app's entry: the settings and BleManager setup in App.onCreate, the
 * WelcomeActivity launch that unpacks the web app on the first run and opens ContainerActivity,
 * its two failure toasts, and the buttons of MainActivity. launch builds WelcomeActivity and idles
 * until a toast shows or another activity is started, returning that intent or null. Each test
 * first grants or denies the permissions through Host.
 */
package com.talvira.webborwer

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Environment
import android.view.ViewGroup
import android.widget.EditText
import com.clj.fastble.BleManager
import com.talvira.webborwer.Host.app
import com.talvira.webborwer.Host.denyPermissionDialog
import com.talvira.webborwer.Host.grantAll
import com.talvira.webborwer.Host.idleUntil
import com.talvira.webborwer.container.ContainerActivity
import com.talvira.webborwer.sp.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val root = File(Environment.getExternalStorageDirectory(), Config.targetDir)

    private fun launch(): Intent? {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        var next: Intent? = null
        // The intent is kept as it is read, because nextStartedActivity removes it from the queue
        // and a second read would give null.
        idleUntil { ShadowToast.getTextOfLatestToast() != null || shadowOf(welcome).nextStartedActivity?.also { next = it } != null }
        return next
    }

    @Test
    fun appConfiguresBleAndHidesTheConsole() {
        // Set to true first, so the assertion shows that onCreate turns the console off.
        AppSettings.isShowConsole = true
        (app as App).onCreate()
        assertFalse(AppSettings.isShowConsole)
        assertEquals(5000, BleManager.getInstance().operateTimeout)
        // BleManager must hold the default adapter, compared by its address.
        assertEquals(BluetoothAdapter.getDefaultAdapter().address, BleManager.getInstance().bluetoothAdapter!!.address)
    }

    @Test
    fun firstLaunchUnpacksTheWebAppAndOpensTheContainer() {
        grantAll()
        val next = launch()!!
        assertEquals(ContainerActivity::class.java.name, next.component!!.className)
        assertTrue(File(root, "production.zip").exists())
        assertTrue(File(Config.localUrl).readText().contains("window.backPressed"))
        assertFalse(AppSettings.isFirstLauch)
    }

    @Test
    fun laterLaunchEntersDirectly() {
        grantAll()
        AppSettings.isFirstLauch = false
        assertEquals(ContainerActivity::class.java.name, launch()!!.component!!.className)
        // A later launch copies nothing, so the unpack folder is never made.
        assertFalse(root.exists())
    }

    @Test
    fun deniedPermissionsShowTheToastAndCopyNothing() {
        denyPermissionDialog()
        assertNull(launch())
        assertEquals("没有读写权限，不能使用", ShadowToast.getTextOfLatestToast())
        assertFalse(root.exists())
    }

    @Test
    fun failedCopyShowsItsToast() {
        grantAll()
        // A file inside production.zip makes that path a folder, so writing the zip there fails
        // and the copy's error toast shows.
        File(root, "production.zip/in-the-way").apply { parentFile!!.mkdirs() }.writeText("")
        assertNull(launch())
        assertEquals("复制assets文件出错", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mainActivityGoesToTheTypedUrlTheDefaultsOrTheUpdatedApp() {
        grantAll()
        AppSettings.url = "https://saved.test/"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = main.findViewById<EditText>(R.id.urltv)
        assertEquals("https://saved.test/", url.text.toString())
        // The buttons are siblings of the URL field, taken by index: 2 opens the typed URL with
        // the id, 3 opens the container without extras, and 4 applies the update.
        val buttons = url.parent as ViewGroup
        main.findViewById<EditText>(R.id.idtv).setText("app2")
        url.setText("https://typed.test/")
        buttons.getChildAt(2).performClick()
        val go = shadowOf(main).nextStartedActivity
        assertEquals("app2", go.getStringExtra("id"))
        assertEquals("https://typed.test/", go.getStringExtra("url"))
        assertEquals("https://typed.test/", AppSettings.url)

        buttons.getChildAt(3).performClick()
        val local = shadowOf(main).nextStartedActivity
        assertEquals(ContainerActivity::class.java.name, local.component!!.className)
        assertNull(local.extras)

        buttons.getChildAt(4).performClick()
        var update: Intent? = null
        // The update's activity is not started at once, so this idles until it is.
        idleUntil { shadowOf(main).nextStartedActivity?.also { update = it } != null }
        assertEquals(Config.localUrl, update!!.getStringExtra("url"))
        // The unzipped bundle has replaced the page at Config.localUrl.
        assertTrue(File(Config.localUrl).readText().contains("updated version"))
    }
}
