/*
 * Opens the about screen from the main drawer, checks the version text, then taps the first
 * preference item twice. Each tap copies the customer-service text to the clipboard. With no
 * handler for the messenger, the first tap must end in the not-installed toast. After a launcher
 * activity for that package is registered, the second tap must start it.
 */
package com.pelrovo.wormlm.activity

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceFragment
import android.widget.TextView
import com.pelrovo.wormlm.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun showsVersionAndCustomerServiceCopiesThenOpensMessengerOrToasts() {
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.getNavigationMenu().menu.performIdentifierAction(R.id.nav_about, 0)
        // The about screen is built from the intent the drawer item started, so it gets the same
        // extras a real launch would.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("1.0", about.findViewById<TextView>(R.id.version)!!.text.toString())
        val screen = (about.fragmentManager.findFragmentById(R.id.about_activity_extra_container) as PreferenceFragment).preferenceScreen
        // Makes startActivity check that a matching activity exists, so an intent nothing can
        // handle is not recorded as started.
        shadowOf(app).checkActivities(true)
        // Position 0 of the preference screen is the item that copies and then opens the
        // messenger.
        screen.onItemClick(null, null, 0, 0)
        assertEquals("示例客服", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("您的手机没有安装微信!", ShadowToast.getTextOfLatestToast())
        val messenger = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        shadowOf(app.packageManager).addActivityIfNotPresent(messenger)
        // Gives the registered component a MAIN/LAUNCHER filter, so a launcher intent for that
        // package now resolves to it.
        shadowOf(app.packageManager).addIntentFilterForActivity(messenger, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        screen.onItemClick(null, null, 0, 0)
        assertEquals(messenger, shadowOf(app).nextStartedActivity.component)
    }
}
