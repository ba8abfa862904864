/*
 * Runs MapActivity with its BaseMapFragment and drives the fragment as a user would: map taps, the
 * search box, the handle dialog for a chosen point and the search result list. open stores the
 * mapSwitch preference before the activity is built, then finds the fragment. Each helper taps,
 * searches or presses a handle-dialog button, then idles the main looper so posted work has run
 * before the checks. assertHandled is the shared end state: the map centred on the point, the
 * handle dialog shown and a marker placed there.
 */
package com.pelrovo.mapcore

import android.app.Activity
import android.location.Location
import android.os.Looper
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.utils.DistanceUtil
import com.pelrovo.baidumap.MapUtils
import com.pelrovo.baidumap.R
import com.pelrovo.baidumap.SearchResultDialog
import com.pelrovo.core.dialog.BaseDialog
import com.pelrovo.wormlm.activity.MapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BaseMapFragmentTest {
    /**
     * The full toast text that a malformed coordinate search must show.
     */
    private val formatToast = "经纬度格式错误，请仔细检查！\t参考：39.834,112.56"
    private lateinit var controller: ActivityController<MapActivity>
    private lateinit var activity: MapActivity
    private lateinit var frag: BaseMapFragment
    private val map get() = frag.baiduMap!!

    private fun open(switchs: Int = 1) {
        // commit writes synchronously, so the value is in place before setup creates the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("map_module", 0).edit().putInt("mapSwitch", switchs).commit()
        controller = Robolectric.buildActivity(MapActivity::class.java).setup()
        activity = controller.get()
        frag = activity.supportFragmentManager.fragments.first { it is BaseMapFragment } as BaseMapFragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(lat: Double, lng: Double) {
        map.clickListener!!.onMapClick(LatLng(lat, lng))
        idle()
    }

    private fun handle(id: Int) {
        // isShown is asserted first because performClick also fires on hidden views.
        val button = frag.handleDialog!!.view.findViewById<View>(id)!!
        assertTrue(button.isShown)
        button.performClick()
        idle()
    }

    private fun search(text: String) {
        frag.view!!.findViewById<SearchView>(R.id.search_edit)!!.setQuery(text, false)
        frag.view!!.findViewById<View>(R.id.search_btn)!!.performClick()
        idle()
    }

    private fun results() = frag.searchResultDialog.searchResults!!.map { it.name }

    private fun assertHandled(at: LatLng) {
        assertEquals(at, map.mapStatus.target)
        assertTrue(frag.handleDialog!!.isShown)
        assertTrue(map.overlays.any { (it.options as? MarkerOptions)?.position == at })
    }

    /**
     * Within 2 metres, to allow for rounding in the conversions between GPS and map coordinates.
     */
    private fun near(a: LatLng, b: LatLng) = assertTrue("$a vs $b", DistanceUtil.getDistance(a, b) < 2)

    @Test
    fun tapPickAndConfirmReturnsLocation() {
        open()
        tap(37.87, 112.55)
        assertHandled(LatLng(37.87, 112.55))
        handle(R.id.map_location_handle_dialog_pick)
        // Picking opens a confirm dialog as the newest fragment; its positive button finishes the
        // activity with the result.
        val confirm = activity.supportFragmentManager.fragments.last() as BaseDialog
        confirm.view!!.findViewById<View>(R.id.positive_btn)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val data = shadowOf(activity).resultIntent
        assertEquals(1, data.getIntExtra(MapActivity.INTENT_KEY_MODE, 0))
        // The result holds a GPS Location, so it is converted back to map coordinates before
        // comparing it with the tapped point.
        near(LatLng(37.87, 112.55), MapUtils.gps2baidu(data.getParcelableExtra<Location>("intent.key.location")!!))
    }

    @Test
    fun citySearchListsPlacesAndChosenOneIsHandled() {
        open()
        search("太原") // no place named so in the map's city (Beijing): the map goes to the city
        assertHandled(LatLng(37.876, 112.556))
        search("站")
        assertEquals(listOf("太原站"), results())
        val dialog = frag.searchResultDialog.view!!
        assertEquals("太原市", dialog.findViewById<TextView>(R.id.search_result_list_city)!!.text)
        val list = dialog.findViewById<ListView>(R.id.search_result_list)!!
        list.performItemClick(list, 0, 0)
        idle()
        assertHandled(LatLng(37.862, 112.59))
        search("不存在")
        assertEquals("没有找到任何结果！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resultListIsRestoredAfterRotation() {
        open()
        search("站")
        val shown = results()
        // recreate destroys and rebuilds the activity, so the dialog must come back from saved
        // state with the same names in the same order.
        controller.recreate()
        val restored = controller.get().supportFragmentManager.fragments.filterIsInstance<SearchResultDialog>().single()
        assertEquals(shown, restored.searchResults!!.map { it.name })
    }

    @Test
    fun nearbyListsPlacesWithin5km() {
        open()
        tap(39.915, 116.404)
        handle(R.id.map_location_handle_dialog_nearby)
        // In nearby mode the text is matched around the tapped point, within 5 km, instead of in a
        // city.
        search("东城区")
        // 北京西站 (6.4 km away) and 颐和园 are left out; nearest first
        assertEquals(listOf("天安门广场", "故宫博物院", "北京饭店", "王府井大街", "北京站"), results())
        assertEquals("附近结果", frag.searchResultDialog.view!!.findViewById<TextView>(R.id.search_result_list_city)!!.text)
    }

    @Test
    fun startPassByEndPlanRouteThatReachesPickRouteAsGps() {
        // MODE_ALL shows every mode button, so the car button can be clicked to choose driving.
        open(ModeSwitch.MODE_ALL)
        frag.view!!.findViewById<View>(R.id.mode_switch_car)!!.apply { assertTrue(isShown) }.performClick()
        var picked: ArrayList<Location>? = null
        var pickedMode = 0
        // Passes every call to the fragment's own listener except pickRoute, which records the
        // route and mode.
        frag.mapActionListener = object : MapActionListener by frag.mapActionListener!! {
            override fun pickRoute(route: ArrayList<Location>, mode: Int) {
                picked = route
                pickedMode = mode
            }
        }
        tap(39.90, 116.40)
        handle(R.id.map_location_handle_dialog_start)
        tap(39.92, 116.42)
        handle(R.id.map_location_handle_dialog_add)
        tap(39.93, 116.38)
        handle(R.id.map_location_handle_dialog_end)
        handle(R.id.map_location_handle_dialog_route2)
        handle(R.id.map_location_handle_dialog_confirm)
        assertEquals(ModeSwitch.MODE_DRIVE, pickedMode)
        val route = picked!!
        assertTrue(route.size > 10)
        // every point is a place on the way, from the start to the end
        near(LatLng(39.90, 116.40), MapUtils.gps2baidu(route[0]))
        near(LatLng(39.93, 116.38), MapUtils.gps2baidu(route.last()))
        // Each point carries the driving speed of 11.1 m/s, the speed SearchManagerTest finds for
        // MODE_DRIVE.
        assertEquals(11.1f, route[1].speed, 0.1f)
    }

    @Test
    fun parseLocationBoundsAndCommas() {
        open()
        search("39.834，112.56")
        // The text is read as GPS latitude then longitude, a full-width comma is accepted, and the
        // point is converted to map coordinates.
        assertHandled(MapUtils.gps2baidu(Location("gps").apply { latitude = 39.834; longitude = 112.56 }))
        // The limits are inclusive, so latitude 90 and longitude -180 parse.
        assertEquals(-180.0, frag.parseLocation("90,-180")!!.longitude, 0.0)
        // A non-numeric query returns null without the format toast, so it can go on to a place
        // search.
        assertNull(frag.parseLocation("北京"))
        assertFalse(ShadowToast.showedToast(formatToast))
        // A latitude past 90, a longitude past 180 and a non-number each end in the format toast.
        for (bad in listOf("91,0", "0,180.5", "abc,1")) {
            ShadowToast.reset()
            search(bad)
            assertTrue(bad, ShadowToast.showedToast(formatToast))
        }
    }

    @Test
    fun singleResultWithEmptyCityMeansNotFound() {
        open()
        // With no city info, one result whose city is empty gives the not-found toast.
        val lone = listOf(PoiInfo().apply { city = ""; location = LatLng(1.0, 1.0) })
        frag.searchListener.onSearchResult(null, lone, 0)
        assertEquals("没有找到任何结果！", ShadowToast.getTextOfLatestToast())
        // Given city info, the same lone result moves the map to that city and does not open the
        // result list.
        frag.searchListener.onSearchResult(PoiInfo().apply { location = LatLng(31.236, 121.48) }, lone, 0)
        assertHandled(LatLng(31.236, 121.48))
        assertFalse(frag.searchResultDialog.isAdded)
    }

    @Test
    fun tapZoomsInTo15AtLeast() {
        open()
        tap(39.9, 116.4)
        // A tap at a lower zoom raises it to 15; a higher zoom, here 17, is kept.
        assertEquals(15f, map.mapStatus.zoom)
        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(LatLng(39.9, 116.4), 17f))
        tap(39.91, 116.41)
        assertEquals(17f, map.mapStatus.zoom)
    }
}
