/*
 * Opens BaseWebActivity the way callers do, through the openWeb extension. It checks that the
 * screen loads the given URL, shows the page title in the action bar and finishes at once on an
 * empty URL. The local openWeb takes the intent the calling activity started and builds the web
 * screen from it.
 */
package com.pelrovo.core.activity

import android.app.Activity
import android.webkit.WebView
import com.pelrovo.core.R
import com.pelrovo.core.utils.openWeb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class BaseWebActivityTest {

    private fun openWeb(url: String): BaseWebActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        caller.openWeb(url)
        return Robolectric.buildActivity(BaseWebActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
    }

    @Test
    fun loadsUrlWithPageTitleAndEmptyUrlCloses() {
        val url = "http://www.vendor.example/manage_mob_ad/page/torch.html"
        val web = openWeb(url)
        val view = web.findViewById<WebView>(R.id.web)!!
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        // as the browser engine does:
        val title = Regex("<title>(.*)</title>").find(URL(url).readText())!!.groupValues[1]
        shadowOf(view).webChromeClient.onReceivedTitle(view, title)
        assertEquals("手电筒", web.supportActionBar!!.title)
        assertTrue(openWeb("").isFinishing)
    }
}
