/*
 * Runs map searches through three shared search clients held by one singleton: keyword search
 * around a point, a city lookup started from a city name, and route planning between two points.
 * Each public entry stores the caller's OnSearchListener weakly in mSearchListener, installs a
 * fresh result listener on the client it uses, then starts the request. Results come back through
 * dealSearchResult or dealRoutePlanResult, which forward them to whichever caller registered last.
 * getCurrentCity and searchInCity are internal steps that replace a client's listener again and
 * issue follow-up queries.
 */
package com.pelrovo.baidumap

import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.core.RouteLine
import com.baidu.mapapi.search.core.RouteStep
import com.baidu.mapapi.search.geocode.GeoCodeOption
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.poi.PoiCitySearchOption
import com.baidu.mapapi.search.poi.PoiNearbySearchOption
import com.baidu.mapapi.search.poi.PoiSearch
import com.baidu.mapapi.search.route.BikingRoutePlanOption
import com.baidu.mapapi.search.route.DrivingRoutePlanOption
import com.baidu.mapapi.search.route.PlanNode
import com.baidu.mapapi.search.route.RoutePlanSearch
import com.baidu.mapapi.search.route.WalkingRoutePlanOption
import com.pelrovo.mapcore.ModeSwitch
import java.lang.ref.WeakReference

object SearchManager {
    /**
     * Held weakly so that a pending search does not keep the caller alive. If the caller has been
     * collected, its results are dropped. Each new request overwrites this field, so only the
     * latest caller is notified.
     */
    var mSearchListener: WeakReference<OnSearchListener>? = null
    val mPoiSearch: PoiSearch = PoiSearch.newInstance()
    val mGeoCoder: GeoCoder = GeoCoder.newInstance()
    val mRoutePlanSearch: RoutePlanSearch = RoutePlanSearch.newInstance()

    /**
     * Does nothing when location is null, and the previous listener stays in place. Otherwise it
     * asks for up to 50 matches on the first page within radius 5000 of the point, reported as
     * TYPE_SEARCH_NEARBY with no city info.
     */
    fun searchNeaby(key: String, location: LatLng?, searchListener: OnSearchListener) {
        location?.let {
            mSearchListener = WeakReference<OnSearchListener>(searchListener)
            mPoiSearch.setOnGetPoiSearchResultListener(OnPoiSearchListener(null, SearchResultDialog.TYPE_SEARCH_NEARBY))
            val nearbyOption = PoiNearbySearchOption().keyword(key).location(location)
                    .radius(5000)
                    .pageCapacity(50)
                    .pageNum(0)
            mPoiSearch.searchNearby(nearbyOption)
        }
    }

    fun search(
            key: String, loc: LatLng,
            searchListener: OnSearchListener
    ) {
        mSearchListener = WeakReference<OnSearchListener>(searchListener)
        // Appends the city suffix unless it is already there, so "北京" and "北京市" both become "北京市".
        // That one string serves as both the city and the address of the geocode request.
        val city = if (key.endsWith("市")) key else "${key}市"
        mGeoCoder.setOnGetGeoCodeResultListener(OnSearchCityListener(key, city, loc))
        mGeoCoder.geocode(GeoCodeOption().city(city).address(city))
    }

    /**
     * Replaces the geocoder's result listener before the reverse lookup of loc, so the listener
     * installed by search no longer receives results.
     */
    internal fun getCurrentCity(key: String, loc: LatLng, cityInfo: PoiInfo?) {
        mGeoCoder.setOnGetGeoCodeResultListener(OnGetCurrentCityListener(key, cityInfo))
        mGeoCoder.reverseGeoCode(ReverseGeoCodeOption().location(loc))
    }

    internal fun searchInCity(key: String, city: String, cityInfo: PoiInfo?) {
        mPoiSearch.setOnGetPoiSearchResultListener(OnPoiSearchListener(cityInfo, SearchResultDialog.TYPE_SEARCH_IN_CITY))
        val cityOption = PoiCitySearchOption()
                .city(city)
                .keyword(key)
                .pageCapacity(50)
                .pageNum(0)
        mPoiSearch.searchInCity(cityOption)
    }

    internal fun dealSearchResult(
            cityInfo: PoiInfo?, poiList: List<PoiInfo>, type: Int
    ) {
        mSearchListener?.get()?.onSearchResult(cityInfo, poiList, type)
    }

    fun planRoute(
            start: LatLng, end: LatLng,
            passby: List<PlanNode>, mode: Int,
            searchListener: OnSearchListener
    ) {
        mSearchListener = WeakReference<OnSearchListener>(searchListener)
        mRoutePlanSearch.setOnGetRoutePlanResultListener(OnRoutePlanListener())
        val startNode = PlanNode.withLocation(start)
        val endNode = PlanNode.withLocation(end)
        // MODE_BIKE and MODE_MOTOR both plan a biking route, with riding type 0 and 1
        when (mode) {
            ModeSwitch.MODE_DRIVE -> {
                mRoutePlanSearch.drivingSearch(
                        DrivingRoutePlanOption()
                                .from(startNode)
                                .to(endNode)
                                .passBy(passby)
                )
            }

            ModeSwitch.MODE_WALK -> {
                mRoutePlanSearch.walkingSearch(
                        WalkingRoutePlanOption().from(startNode).to(endNode)
                )
            }

            ModeSwitch.MODE_BIKE -> {
                mRoutePlanSearch.bikingSearch(BikingRoutePlanOption().from(startNode).to(endNode).ridingType(0))
            }

            ModeSwitch.MODE_MOTOR -> {
                mRoutePlanSearch.bikingSearch(BikingRoutePlanOption().from(startNode).to(endNode).ridingType(1))
            }
        }
    }

    /**
     * routes may be null and is forwarded as it is.
     */
    internal fun dealRoutePlanResult(routes: List<RouteLine<out RouteStep>>?) {
        mSearchListener?.get()?.onRoutePlanResult(routes)
    }
}
