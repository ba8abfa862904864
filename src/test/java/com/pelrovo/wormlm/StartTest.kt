/*
 * Checks the launcher flow. The splash activity must request camera, microphone, contacts, SMS and
 * fine-location access, and its request must equal PermissionManager.permissions exactly. Once
 * every permission is granted, it must start the main activity after its delay.
 */
package com.pelrovo.wormlm

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import com.pelrovo.core.permission.PermissionManager
import com.pelrovo.wormlm.activity.MainActivity
import com.pelrovo.wormlm.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherAsksForPermissionsThenOpensMainAfterTimeout() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val asked = shadowOf(splash).lastRequestedPermission.requestedPermissions
        assertTrue(asked.toList().containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.ACCESS_FINE_LOCATION)))
        assertEquals(PermissionManager.permissions.toSet(), asked.toSet())

        // Request code 0 is passed back with every permission granted; three seconds of looper
        // time then let the delayed start run.
        splash.onRequestPermissionsResult(0, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
