/*
 * Robolectric tests of the profile screen, which they reach through MainActivity's navigation
 * menu. They cover showing and copying the device UUID, refreshing the paid-until date, and the
 * pay page. They also cover the recommended-apps entry in settings, which opens a single ad page
 * directly, a grid when there are several apps, or a toast when there are none. openProfile
 * supplies the screen for every test, and clickRecommend points ADManager at one package's ad list
 * before opening it. The tests make real HTTP requests and poll the main thread with waitOnMain.
 */
package com.pelrovo.wormlm.activity

import android.content.ClipboardManager
import android.preference.PreferenceFragment
import android.view.View
import android.webkit.WebView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.pelrovo.core.activity.BaseWebActivity
import com.pelrovo.core.ad.ADManager
import com.pelrovo.core.ad.RecommendActivity
import com.pelrovo.core.utils.SysUtils
import com.pelrovo.core.waitOnMain
import com.pelrovo.wormlm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Opens the profile as a user would: the nav_profile menu action starts an intent, Robolectric
     * records it, and the ProfileActivity is built from it. Each call builds a fresh MainActivity.
     */
    private fun openProfile(): ProfileActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.getNavigationMenu().menu.performIdentifierAction(R.id.nav_profile, 0)
        return Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun showsAndCopiesUuidStaysUnpaidAndPayPageSaysUnpaid() {
        val profile = openProfile()
        // The shown UUID must equal SysUtils.getUUID for this app, and the pay page URL below must
        // carry the same value.
        val uuid = SysUtils.getUUID(app)
        assertEquals(uuid, profile.findViewById<TextView>(R.id.profile_uuid_textview)!!.text.toString())
        profile.findViewById<View>(R.id.profile_copyuuid_btn)!!.performClick()
        assertEquals(uuid, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("已复制到剪切板", ShadowToast.getTextOfLatestToast())
        val vip = profile.findViewById<TextView>(R.id.profile_vip_endtime)!!
        val refresh = profile.findViewById<View>(R.id.profile_vip_refresh)!!
        refresh.performClick()
        // The condition is never true, so the wait only ends at its limit; after it, an unpaid
        // device must still show an empty end time.
        waitOnMain(1500) { false }
        assertEquals("", vip.text.toString())
        profile.findViewById<View>(R.id.profile_deposite_btn)!!.performClick()
        val web = Robolectric.buildActivity(BaseWebActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val url = shadowOf(web.findViewById<WebView>(R.id.web)!!).lastLoadedUrl
        // The pay page is fetched over HTTP and must say the device is unpaid. This has to run
        // before the setpaid request below changes what the server holds.
        assertTrue(url.contains("uuid=$uuid") && URL(url).readText().contains("未付费"))
        // The test's own call gives this device an expired paid-until date: refresh shows it.
        URL("http://custom.vendor.example/vip/setpaid?uuid=$uuid&date=2000-01-01").readText()
        // A second refresh must now show the date the server was just given.
        refresh.performClick()
        assertTrue(waitOnMain { vip.text.toString() == "2000-01-01" })
    }

    /** Profile's settings with the ad list of package adsKey loaded, after a click on "recommended apps". */
    private fun clickRecommend(adsKey: String): PreferenceFragment {
        // Set before openProfile so that the settings fragment loads this package's list.
        ADManager.recommendAdUrl = "http://www.vendor.example/manage_mob_ad/getMobRecommendADs?pkgname=$adsKey&"
        val settings = openProfile().fragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragment
        // The list arrives after the fragment is shown, so the click waits until recommendADs is
        // set.
        assertTrue(waitOnMain { (settings as ProfileActivity.SettingsFragment).recommendADs != null })
        // Clicks position 0 of the preference list without a view, as a tap on the first entry
        // would.
        settings.preferenceScreen.onItemClick(null, null, 0, 0)
        return settings
    }

    @Test
    fun oneRecommendedAppOpensItsPageNoneToasts() {
        // This list holds one app: its name becomes the summary, the click starts its page
        // directly, and tag adclick logs "1:" plus the name.
        assertEquals("单词卡", clickRecommend("com.example.oneapp").findPreference("recommend").summary)
        assertEquals("http://www.vendor.example/manage_mob_ad/page/words.html", shadowOf(app).nextStartedActivity.dataString)
        assertEquals("1:单词卡", ShadowLog.getLogsForTag("adclick").last().msg)
        // An empty list starts no activity and shows the toast instead.
        clickRecommend("com.example.none")
        assertEquals("敬请期待！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun severalRecommendedAppsOpenGridWhoseItemOpensItsAd() {
        // This package's list has three apps, so the click starts RecommendActivity rather than an
        // ad page.
        clickRecommend("com.pelrovo.wormlm")
        val grid = Robolectric.buildActivity(RecommendActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
                .findViewById<GridView>(R.id.recommend_activity_grid)!!
        assertEquals(3, grid.adapter.count)
        // Position 1 gives the second app's view, whose title, description and image are checked.
        val item = grid.adapter.getView(1, null, grid)
        assertEquals("记账本", item.findViewById<TextView>(R.id.recommend_item_title)!!.text)
        assertEquals("简单好用的日常记账", item.findViewById<TextView>(R.id.recommend_item_desc)!!.text)
        // The image loads later, so the test waits for a drawable.
        assertTrue(waitOnMain { item.findViewById<ImageView>(R.id.recommend_item_img)!!.drawable != null })
        // Clicking position 1 opens that app's page and logs it in the same form as the single-app
        // case.
        grid.performItemClick(item, 1, 1)
        assertEquals("http://www.vendor.example/manage_mob_ad/page/ledger.html", shadowOf(app).nextStartedActivity.dataString)
        assertEquals("1:记账本", ShadowLog.getLogsForTag("adclick").last().msg)
    }
}
