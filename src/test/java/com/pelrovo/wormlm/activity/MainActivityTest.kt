/*
 * Exercises the main screen, which adds device apps to VirtualCore and launches them at a place
 * picked on a map. Apps are installed on the shadow package manager, offered on the add screen,
 * and added through a confirm dialog. startMain grants every permission and lets the splash hand
 * over. follow() builds whatever was started for result, and receiveResult feeds that result back
 * by hand. waitFor polls because scanning and installing finish off the main thread. Other tests
 * cover left-out packages, leaving the map without a result, the cancel button, and the drawer
 * with back-to-exit.
 */
package com.pelrovo.wormlm.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.baidu.mapapi.model.LatLng
import com.lody.virtual.client.core.VirtualCore
import com.pelrovo.core.dialog.BaseDialog
import com.pelrovo.core.permission.PermissionManager
import com.pelrovo.mapcore.BaseMapFragment
import com.pelrovo.mapcore.FavoriteActivity
import com.pelrovo.mapcore.OfflineMapActivity
import com.pelrovo.wormlm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** An app as the device holds it, with a 2 KB APK file. */
    fun installOnDevice(pkg: String, label: String, flags: Int = 0) {
        // A 2048-byte file backs both source paths so the size column reads 2KB; flags lets a
        // caller mark the app as a system app.
        val apk = File(app.cacheDir, "$pkg.apk").apply { writeBytes(ByteArray(2048)) }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                this.flags = flags
                sourceDir = apk.path
                publicSourceDir = apk.path
            }
        })
    }

    fun waitFor(cond: () -> Boolean) {
        // Polls for up to 10 s of wall time, idling the looper and sleeping 10 ms between checks,
        // because the awaited work runs on other threads and posts back; the assertion fails the
        // test on timeout.
        val end = System.currentTimeMillis() + 10000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun startMain(): MainActivity {
        // With every permission already granted the splash need not ask, and three seconds of
        // looper time then let it start the main activity.
        shadowOf(app).grantPermissions(*PermissionManager.permissions.toTypedArray())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    fun <T : Activity> follow(from: Activity, clazz: Class<T>): Pair<Intent, T> {
        // Takes the activity last started for result and checks its class. The intent is kept so
        // the result can later be delivered back with receiveResult.
        val intent = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(clazz.name, intent.component!!.className)
        return Pair(intent, Robolectric.buildActivity(clazz, intent).setup().get())
    }

    fun clickDialog(act: Activity, btn: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        // The looper is idled first so a dialog shown by a posted task is attached; the last
        // BaseDialog among the support fragments is the one shown most recently.
        val dialog = (act as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<BaseDialog>().last()
        dialog.view!!.findViewById<TextView>(btn)!!.performClick()
    }

    fun addApps(main: MainActivity): Pair<Intent, UnaddAppActivity> {
        shadowOf(main).clickMenuItem(R.id.main_add)
        val (intent, unadd) = follow(main, UnaddAppActivity::class.java)
        // The adapter is set only once the app scan has finished.
        waitFor { unadd.listView!!.adapter != null }
        return Pair(intent, unadd)
    }

    @Test
    fun cloneAnApp() {
        installOnDevice("com.example.notes", "Notes")
        val main = startMain()
        val (intent, unadd) = addApps(main)
        val row = unadd.listView!!.adapter.getView(0, null, unadd.listView)
        assertEquals("Notes", row.findViewById<TextView>(R.id.item_unadd_app_title)!!.text)
        // 2048 bytes is shown as 2KB.
        assertEquals("2KB", row.findViewById<TextView>(R.id.item_unadd_app_size)!!.text)
        unadd.listView!!.performItemClick(row, 0, 0)
        clickDialog(unadd, R.id.positive_btn)
        waitFor { unadd.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(unadd).resultCode)
        // The add screen's OK result is delivered by hand, after which the main list holds the one
        // added app.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        val list = main.listView!!
        assertEquals(1, list.adapter.count)
        assertEquals("Notes", list.adapter.getView(0, null, list).findViewById<TextView>(R.id.item_added_app_title)!!.text)
    }

    @Test
    fun unaddListLeavesOutSystemAndVendorApps() {
        installOnDevice("com.example.notes", "Notes")
        installOnDevice("com.example.settings", "Settings", ApplicationInfo.FLAG_SYSTEM)
        installOnDevice("com.lantevel.other", "Other")
        val unadd = addApps(startMain()).second
        // The app flagged FLAG_SYSTEM and the one under com.lantevel are both left out of the add
        // list.
        assertEquals(listOf("com.example.notes"), unadd.appList.map { it.pkgName })
    }

    fun pickPlace(main: MainActivity): Pair<Intent, MapActivity> {
        val list = main.listView!!
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        return follow(main, MapActivity::class.java)
    }

    fun startMainWithClone(): MainActivity {
        installOnDevice("com.example.notes", "Notes")
        // The same APK is installed into VirtualCore, so the main list starts with one app to
        // pick.
        VirtualCore.get().installPackage(File(app.cacheDir, "com.example.notes.apk").path)
        return startMain()
    }

    @Test
    fun runACloneAtAPickedPlace() {
        val main = startMainWithClone()
        val (intent, map) = pickPlace(main)
        val fragment = map.supportFragmentManager.findFragmentById(R.id.map_container) as BaseMapFragment
        // opens at VBTool.getLoc: no location permission, nothing set yet, so the default
        assertEquals(39.9088, fragment.baiduMap!!.mapStatus.target.latitude, 0.02)
        // Tapping a point, choosing pick on the handle panel and confirming finishes the map with
        // mode 1 in its result.
        fragment.baiduMap!!.clickListener!!.onMapClick(LatLng(31.2304, 121.4737))
        shadowOf(Looper.getMainLooper()).idle()
        fragment.handleDialog!!.view.findViewById<View>(R.id.map_location_handle_dialog_pick)!!.performClick()
        clickDialog(map, R.id.positive_btn)
        assertTrue(map.isFinishing)
        val data = shadowOf(map).resultIntent
        assertEquals(1, data.getIntExtra(MapActivity.INTENT_KEY_MODE, 0))
        shadowOf(main).receiveResult(intent, shadowOf(map).resultCode, data)
        // Delivering that result sets the app's mode and launches it exactly once, with the picked
        // location.
        assertEquals(1, VirtualCore.get().getInstalledApps().single().mode)
        val launched = VirtualCore.get().launches.single()
        assertEquals("com.example.notes", launched.packageName)
        // the GPS point of the BD-09 point tapped (offset about 0.01)
        assertEquals(31.2304, launched.location!!.latitude, 0.02)
        assertEquals(121.4737, launched.location!!.longitude, 0.02)
    }

    @Test
    fun mapLeftWithoutResultKeepsNoLocation() {
        val main = startMainWithClone()
        val (intent, map) = pickPlace(main)
        // The menu button finishes the map without a pick; passing its result on must leave the
        // app with no location and launch nothing.
        map.findViewById<View>(R.id.menu_btn)!!.performClick()
        assertTrue(map.isFinishing)
        shadowOf(main).receiveResult(intent, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        assertNull(VirtualCore.get().getInstalledApps().single().location)
        assertTrue(VirtualCore.get().launches.isEmpty())
    }

    @Test
    fun resultOkOnlyOnceInstalled() {
        installOnDevice("com.example.notes", "Notes")
        val unadd = addApps(startMain()).second
        unadd.listView!!.performItemClick(null, 0, 0)
        // The first confirm is cancelled, so the screen stays open. After the second confirm the
        // result is still cancelled until the install finishes; then it is OK, and VirtualCore
        // lists exactly the one package.
        clickDialog(unadd, R.id.negative_btn)
        shadowOf(Looper.getMainLooper()).idle()
        unadd.listView!!.performItemClick(null, 0, 0)
        clickDialog(unadd, R.id.positive_btn)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unadd).resultCode)
        waitFor { unadd.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(unadd).resultCode)
        assertEquals(listOf("com.example.notes"), VirtualCore.get().getInstalledApps().map { it.packageName })
    }

    @Test
    fun drawerOpensScreensAndBackExits() {
        val main = startMain()
        val menu = main.getNavigationMenu().menu
        // Each drawer item must start its own screen, checked one by one through the main
        // activity's shadow.
        for ((id, clazz) in listOf(R.id.nav_profile to ProfileActivity::class.java, R.id.nav_about to AboutActivity::class.java,
                R.id.nav_favorite to FavoriteActivity::class.java, R.id.nav_offline_map to OfflineMapActivity::class.java)) {
            menu.performIdentifierAction(id, 0)
            assertEquals(clazz.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        // An about activity built separately must also be finishing once exit is confirmed on the
        // main screen, so confirming back closes the other open screens too.
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        clickDialog(main, R.id.positive_btn)
        assertTrue(main.isFinishing && about.isFinishing)
    }
}
