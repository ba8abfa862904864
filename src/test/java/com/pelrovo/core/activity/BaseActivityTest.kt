/*
 * Drives the base activity classes under Robolectric: a settings screen built on
 * BaseSettingsActivity, the drawer of MainActivity and the SplashActivity layout. AnalyticsSpy
 * replaces the analytics SDK's static onResume and onPause, recording each call with the
 * activity's class name in a shared list. The first test clears that list before reading it. The
 * drawer test sends a home click and a back key, then steps the looper and the drawer's scroll
 * until the slide has finished before checking the drawer's state.
 */
package com.pelrovo.core.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceFragment
import android.support.v4.view.GravityCompat
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import com.pelrovo.core.R
import com.pelrovo.wormlm.activity.ActivityHelper
import com.pelrovo.wormlm.activity.MainActivity
import com.pelrovo.wormlm.activity.SplashActivity
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BaseActivityTest.AnalyticsSpy::class])
class BaseActivityTest {

    /** Records what reaches the analytics SDK. */
    @Implements(MobclickAgent::class)
    class AnalyticsSpy {
        companion object {
            /**
             * Static, so it outlives a single test; a test must clear it before asserting on the
             * exact sequence.
             */
            val calls = ArrayList<String>()
            @Implementation @JvmStatic fun onResume(ctx: Context) { calls.add("resume " + ctx.javaClass.simpleName) }
            @Implementation @JvmStatic fun onPause(ctx: Context) { calls.add("pause " + ctx.javaClass.simpleName) }
        }
    }

    class Prefs : PreferenceFragment()

    /**
     * Smallest concrete settings screen; it only supplies the fragment that is expected to be
     * found in settings_container.
     */
    class Settings : BaseSettingsActivity() {
        override fun getSettingsFragment() = Prefs()
    }

    @Test
    fun settingsShowsFragmentAndHelperHooksLifecycle() {
        AnalyticsSpy.calls.clear()
        val controller = Robolectric.buildActivity(Settings::class.java).setup()
        assertTrue(controller.get().fragmentManager.findFragmentById(R.id.settings_container) is Prefs)
        assertTrue(controller.get().helper is ActivityHelper)
        // setup has already run create, start and resume, so pausing adds the second entry and the
        // list holds exactly one resume followed by one pause.
        controller.pause()
        assertEquals(listOf("resume Settings", "pause Settings"), AnalyticsSpy.calls)
        // SecUtils.check at create: a screen running under another package is closed
        assertFalse(controller.get().isFinishing)
        // Same activity class, but the component names a package other than the app's; create
        // alone is enough for it to finish itself.
        val foreign = Intent().setComponent(ComponentName("com.other.app", Settings::class.java.name))
        assertTrue(Robolectric.buildActivity(Settings::class.java, foreign).create().get().isFinishing)
    }

    @Test
    fun drawerContainerHomeAndBack() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.setContainer(R.layout.activity_base_setting)
        val container = main.findViewById<FrameLayout>(R.id.base_navigation_container)!!
        assertTrue(container.getChildAt(0) is ListView)
        assertEquals(R.id.settings_container, container.getChildAt(1).id)

        val drawer = main.getDrawerLayout()
        // frames: let the drawer's slide animation run to its end
        val settle = { repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); drawer.computeScroll() } }
        main.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(main.isFinishing)
        // Back while the drawer is open is expected to close the drawer.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun splashHasAdLayout() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(R.id.splash_ad, splash.getSplashAdLayout().id)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.splash_content)!!.visibility)
    }
}
