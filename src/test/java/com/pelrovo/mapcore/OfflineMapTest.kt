/*
 * Opens the offline-map screen from the main drawer and checks its expandable list of regions. The
 * checks cover group order, the cities under a province, the expand arrow, and the state text each
 * row shows as a download moves through its statuses. row() forces a measure and layout so child
 * views exist, then finds the one whose city name matches. shown() reduces that row to what a user
 * would read. The timed test advances the looper clock in steps so the queued state changes fire
 * in order.
 */
package com.pelrovo.mapcore

import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import com.baidu.mapapi.map.offline.MKOLSearchRecord
import com.pelrovo.baidumap.R
import com.pelrovo.wormlm.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OfflineMapTest {

    private fun openOffline(): OfflineMapActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Picking the drawer item starts the activity; its intent is taken from the main
        // activity's shadow and used to build the offline screen.
        main.getNavigationMenu().menu.performIdentifierAction(R.id.nav_offline_map, 0)
        return Robolectric.buildActivity(OfflineMapActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun row(list: ExpandableListView, city: String): View {
        // An ExpandableListView creates child rows only during layout, so it is laid out at a
        // fixed 1080x4000 size; a row placed beyond that height would not exist, and first() would
        // throw.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.city_name)!!.text == city }
    }

    /** The state text of the shown row naming the city, or "button" while its download button shows. */
    private fun shown(list: ExpandableListView, city: String): String {
        val row = row(list, city)
        val state = row.findViewById<TextView>(R.id.offline_map_item_download_state)!!
        // The download button takes precedence: a row showing it reports "button" whatever its
        // state text holds, and a row with neither visible gives "none".
        return if (row.findViewById<View>(R.id.download_b)!!.visibility == View.VISIBLE) "button"
        else if (state.visibility == View.VISIBLE) state.text.toString() else "none"
    }

    @Test
    fun cityDownloadShowsWaitingDownloadingDone() {
        val act = openOffline()
        val list = act.findViewById<ExpandableListView>(R.id.offline_map_list)!!
        val adapter = list.expandableListAdapter
        assertEquals(listOf("北京市", "上海市", "山西省", "广东省"),
                (0 until adapter.groupCount).map { (adapter.getGroup(it) as MKOLSearchRecord).cityName })
        // Group 2 holds three child cities, while the other groups are listed with none.
        assertEquals(listOf("太原市", "大同市", "朔州市"),
                (0 until adapter.getChildrenCount(2)).map { (adapter.getChild(2, it) as MKOLSearchRecord).cityName })
        list.expandGroup(2)
        // The province row itself shows neither a button nor a state.
        assertEquals("none", shown(list, "山西省"))
        assertEquals("button", shown(list, "太原市"))
        row(list, "太原市").findViewById<View>(R.id.download_b)!!.performClick()
        // idleFor(0) runs only tasks already due, which shows waiting. After 500 ms more the row
        // shows downloading, and after a further 2000 ms it shows done. The next city still shows
        // its button, so the state is kept per city.
        idleFor(0)
        assertEquals("等待下载", shown(list, "太原市"))
        idleFor(500)
        assertEquals("下载中", shown(list, "太原市"))
        idleFor(2000)
        assertEquals("已下载", shown(list, "太原市"))
        assertEquals("button", shown(list, "大同市"))
    }

    @Test
    fun arrowOnlyOnRegionsWithCities() {
        val list = openOffline().findViewById<ExpandableListView>(R.id.offline_map_list)!!
        list.expandGroup(2)
        fun arrow(city: String) = row(list, city).findViewById<ImageView>(R.id.offline_map_item_indicator)!!
                .takeIf { it.visibility == View.VISIBLE }?.let { shadowOf(it.drawable).createdFromResId }
        // An expanded group with cities shows the up arrow and a collapsed one the down arrow;
        // cities, and a region without cities, show no arrow.
        assertEquals(R.drawable.indicator_up, arrow("山西省"))
        assertEquals(R.drawable.indicator_down, arrow("广东省"))
        listOf("太原市", "大同市", "朔州市", "北京市").forEach { assertNull(it, arrow(it)) }
    }

    @Test
    fun downloadStateShownPerStatus() {
        val act = openOffline()
        val frag = act.supportFragmentManager.fragments[0] as OfflineMapFragment
        val list = act.findViewById<ExpandableListView>(R.id.offline_map_list)!!
        // Starting city 1 creates its update info. Its status is then set directly and the adapter
        // refreshed for each pair, so each status must map to its text; both 4 and 10 read as
        // done.
        frag.mkOfflineMap.start(1)
        mapOf(2 to "等待下载", 1 to "下载中", 4 to "已下载", 10 to "已下载").forEach { (status, text) ->
            frag.mkOfflineMap.getUpdateInfo(1).status = status
            frag.offlineMapAdapter.notifyDataSetChanged()
            assertEquals(text, shown(list, "北京市"))
        }
    }
}
