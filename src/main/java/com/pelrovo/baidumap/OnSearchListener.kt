/*
 * Receives POI search results with their city info and query type, and route plans, which may be
 * null.
 */
package com.pelrovo.baidumap

import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.core.RouteLine
import com.baidu.mapapi.search.core.RouteStep

interface OnSearchListener {

    fun onSearchResult(cityInfo: PoiInfo?, poiList: List<PoiInfo>, type: Int)
    fun onRoutePlanResult(routes: List<RouteLine<out RouteStep>>?)
}
