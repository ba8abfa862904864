/*
 * Checks that SearchManager.planRoute turns each ModeSwitch mode number into the matching kind of
 * route. plan asks for a route between two fixed points with one pass-by node and drains the main
 * looper so the result reaches listener. It then returns the first route line, or null. The test
 * compares each mode's implied speed and distance.
 */
package com.pelrovo.baidumap

import android.os.Looper
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.core.RouteLine
import com.baidu.mapapi.search.core.RouteStep
import com.baidu.mapapi.search.route.PlanNode
import com.pelrovo.mapcore.ModeSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchManagerTest {
    /**
     * Set by listener and cleared by plan before each request, so a mode that gets no route leaves
     * it null rather than holding the previous one.
     */
    private var routes: List<RouteLine<out RouteStep>>? = null
    private val listener = object : OnSearchListener {
        override fun onSearchResult(cityInfo: PoiInfo?, poiList: List<PoiInfo>, type: Int) {}
        override fun onRoutePlanResult(routes: List<RouteLine<out RouteStep>>?) {
            this@SearchManagerTest.routes = routes
        }
    }

    private fun plan(mode: Int): RouteLine<out RouteStep>? {
        routes = null
        SearchManager.planRoute(LatLng(39.90, 116.40), LatLng(39.90, 116.44),
                listOf(PlanNode.withLocation(LatLng(39.92, 116.42))), mode, listener)
        // The route result comes through the main looper; without idling, routes would still be
        // null when read.
        shadowOf(Looper.getMainLooper()).idle()
        return routes?.get(0)
    }

    @Test
    fun routeModeNumbersPickWalkBikeEBikeDrive() {
        // metres a second: walk, bike, electric bike, car; only driving goes by the pass-by point
        val speeds = listOf(ModeSwitch.MODE_WALK to 1.25, ModeSwitch.MODE_BIKE to 4.2,
                ModeSwitch.MODE_MOTOR to 6.9, ModeSwitch.MODE_DRIVE to 11.1)
        // Speed is distance over duration in metres a second, within 0.05; for example a 1110 m
        // drive taking 100 s gives 11.1.
        val lines = speeds.map { (mode, speed) ->
            plan(mode)!!.also { assertEquals(speed, it.distance.toDouble() / it.duration, 0.05) }
        }
        assertEquals(lines[0].distance, lines[2].distance)
        assertTrue(lines[3].distance > lines[0].distance + 1000)
        // plan gives null when no callback came or the callback passed a null list.
        assertNull(plan(ModeSwitch.MODE_SINGLE_POINT))
    }
}
