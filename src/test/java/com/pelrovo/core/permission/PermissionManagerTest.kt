/*
 * Tests PermissionManager's task queue and how BaseActivity and SplashActivity handle permission
 * results. addTask calls the listener at once when the permission is held. Otherwise it asks the
 * system and waits for onRequestPermissionsResult, which the tests call by hand with chosen
 * arrays. granted counts every grant that reaches listener. A last test covers the
 * battery-optimisation request.
 */
package com.pelrovo.core.permission

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.widget.TextView
import com.pelrovo.core.R
import com.pelrovo.core.activity.BaseActivity
import com.pelrovo.core.dialog.BaseDialog
import com.pelrovo.wormlm.activity.MainActivity
import com.pelrovo.wormlm.activity.SplashActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {

    /**
     * JUnit makes a new instance for each test, so the count starts at 0 in every test.
     */
    private var granted = 0
    private val listener = object : PermissionTask.PermissionListener {
        override fun onGranted() { granted++ }
    }

    private fun screen() = Robolectric.buildActivity(BaseActivity::class.java).setup().get()

    @Test
    fun addTaskGrantsAtOnceOrAfterTheRequest() {
        val activity = screen()
        shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        PermissionManager.addTask(activity, listener, ACCESS_FINE_LOCATION)
        assertEquals(1, granted)

        PermissionManager.addTask(activity, listener, CAMERA)
        // Camera is not held, so the task turns into a system request and the listener is not
        // called yet.
        assertArrayEquals(arrayOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // the task waits for the answer through a garbage collection
        val probe = WeakReference(Any())
        // The loop ends only when the weak reference is cleared, which shows at least one
        // collection ran while the task was pending.
        while (probe.get() != null) System.gc()
        activity.onRequestPermissionsResult(0, arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        assertEquals(2, granted)

        // a new screen: the first still counts its request as open (no system dialog answered it)
        val other = screen()
        PermissionManager.addTask(other, listener, CAMERA)
        // This denial reaches no listener and shows the toast instead, so granted stays at 2.
        other.onRequestPermissionsResult(0, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        assertEquals(2, granted)
        assertEquals("没有足够权限使用此功能！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun interruptedRequestGrantsNothing() {
        val activity = screen()
        PermissionManager.addTask(activity, listener, CAMERA)
        // Empty permission and result arrays count as no answer, and nothing is granted.
        activity.onRequestPermissionsResult(0, arrayOf(), intArrayOf())
        assertEquals(0, granted)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.onRequestPermissionsResult(0, arrayOf(), intArrayOf())
        // Four seconds of looper time runs anything the splash screen posted in that span;
        // MainActivity must still not be among the started screens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // nextStartedActivity gives null once the queue is empty, which ends the sequence.
        val started = generateSequence { shadowOf(splash).nextStartedActivity }.map { it.component?.className }
        assertFalse(MainActivity::class.java.name in started.toList())
    }

    @Test
    fun launchResultNamesDeniedPermissions() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Location is denied and camera granted, so the dialog must name only location.
        splash.onRequestPermissionsResult(0, arrayOf(ACCESS_FINE_LOCATION, CAMERA), intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = splash.supportFragmentManager.fragments.filterIsInstance<BaseDialog>().single()
        val msg = dialog.view!!.findViewById<TextView>(R.id.dialog_msg)!!.text.toString()
        assertTrue(msg, msg.contains("「定位权限」") && !msg.contains("相机"))
    }

    @Test
    fun requestIgnoreBatteryAsksOnlyWhenNotIgnoring() {
        val activity = screen()
        val power = shadowOf(activity.getSystemService(PowerManager::class.java)!!)
        power.setIgnoringBatteryOptimizations(activity.packageName, true)
        PermissionManager.requestIgnoreBattery(activity)
        assertNull(shadowOf(activity).nextStartedActivity)
        power.setIgnoringBatteryOptimizations(activity.packageName, false)
        PermissionManager.requestIgnoreBattery(activity)
        // The for-result variant also exposes the request code, which the plain started intent
        // lacks.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to 0x1234, asked.intent.action to asked.requestCode)
    }
}
