/*
 * Handles a forward geocode of the city name. If it resolves at city level, a PoiInfo is built
 * from its location, with the city as name and address. Otherwise the info stays null. Either way
 * SearchManager.getCurrentCity is then called with the keyword and position.
 */
package com.pelrovo.baidumap

import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult

/**
 * 通过关键词获取当前的城市信息
 * @param key 搜索关键词
 * @param city 城市
 * @param loc 当前位置
 */
class OnSearchCityListener(var key: String, var city: String, var loc: LatLng) : OnGetGeoCoderResultListener {
    override fun onGetReverseGeoCodeResult(reverseGeoCodeResult: ReverseGeoCodeResult?) {
    }

    override fun onGetGeoCodeResult(geoCodeResult: GeoCodeResult?) {
        var poiInfo: PoiInfo? = null
        if (geoCodeResult != null && geoCodeResult.error === SearchResult.ERRORNO.NO_ERROR && geoCodeResult.location != null) {
            // Only a city-level match counts; any other level gives null city info, the same as a
            // failed lookup.
            if ("城市" == geoCodeResult.level) {
                poiInfo = PoiInfo().apply {
                    location = geoCodeResult.location
                    name = this@OnSearchCityListener.city
                    address = this@OnSearchCityListener.city
                }
            }
        }
        SearchManager.getCurrentCity(key, loc, poiInfo)
    }
}
