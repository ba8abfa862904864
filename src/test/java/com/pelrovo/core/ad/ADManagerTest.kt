/*
 * Checks ADManager's recommended-ad list loading and its click handling. load points
 * recommendAdUrl at an address and starts loadRecommendAD. It waits up to 2 s on the main looper
 * and returns the titles, or null when no callback came. ADManager keeps its last list in
 * recommendADS, so each call in the first test depends on the ones before it.
 */
package com.pelrovo.core.ad

import com.pelrovo.core.waitOnMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ADManagerTest {

    /** Titles the listener got from url's list, or null when it was not called. */
    private fun load(url: String): List<String>? {
        var titles: List<String>? = null
        ADManager.recommendAdUrl = url
        ADManager.loadRecommendAD(object : LoadADListener {
            override fun onADLoad(ads: ArrayList<out BaseAdBean>?) { titles = ads!!.map { it.title } }
        })
        waitOnMain(2000) { titles != null }
        return titles
    }

    @Test
    fun listParsesSeveralOneNoneAndBadJsonKeepsOldList() {
        val list = "http://www.vendor.example/manage_mob_ad/getMobRecommendADs"
        assertEquals(listOf("天气助手", "记账本", "手电筒"), load(list))
        // An HTML page instead of JSON gives no callback, and the three ads from the previous load
        // stay in recommendADS.
        assertNull(load("http://www.vendor.example/manage_mob_ad/page/torch.html"))
        assertEquals(3, ADManager.recommendADS.size)
        assertEquals(listOf("单词卡"), load("$list?pkgname=com.example.oneapp&"))
        // An empty list still reaches the listener, so load returns an empty list, not null.
        assertEquals(listOf<String>(), load("$list?pkgname=com.example.none&"))
    }

    @Test
    fun onAdClickOpensOnlyWebAdsAndAlwaysReports() {
        val app = RuntimeEnvironment.getApplication()
        ADManager.onAdClick(BaseAdBean("""{"title":"w","actionType":1,"webUrl":"http://www.vendor.example/w.html"}"""))
        assertEquals("http://www.vendor.example/w.html", shadowOf(app).nextStartedActivity.dataString)
        ADManager.onAdClick(BaseAdBean("""{"title":"m","actionType":3}"""))
        ADManager.onAdClick(BaseAdBean("""{"title":"a","actionType":2}"""))
        ADManager.onAdClick(BaseAdBean("not json"))
        assertNull(shadowOf(app).nextStartedActivity)
        // Each click logs under the adclick tag as 1, a colon and the title; the bean built from
        // non-JSON text logs an empty title.
        assertEquals(listOf("1:w", "1:m", "1:a", "1:"), ShadowLog.getLogsForTag("adclick").map { it.msg })
    }
}
