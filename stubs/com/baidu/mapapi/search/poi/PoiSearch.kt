// Small working replacement for the map SDK's place search over the place data (PlaceData): a keyword
// (in a place's name or address) within a city, or within a radius of a point, nearest first.
package com.baidu.mapapi.search.poi

import com.baidu.mapapi.PlaceData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.utils.DistanceUtil

interface OnGetPoiSearchResultListener {
    fun onGetPoiResult(poiResult: PoiResult?)
    fun onGetPoiDetailResult(p0: PoiDetailResult?)
    fun onGetPoiDetailResult(p0: PoiDetailSearchResult?)
    fun onGetPoiIndoorResult(poiResult: PoiIndoorResult?)
}

class PoiResult(error: ERRORNO, val allPoi: List<PoiInfo>?) : SearchResult(error)

// Detail and indoor searches are never made, so these results never come.
class PoiDetailResult : SearchResult()

class PoiDetailSearchResult : SearchResult()

class PoiIndoorResult : SearchResult()

open class PoiSearchOption<T : PoiSearchOption<T>> {
    var keyword = ""
        private set
    var pageCapacity = 10
        private set
    var pageNum = 0
        private set

    @Suppress("UNCHECKED_CAST")
    private fun self() = this as T

    fun keyword(key: String) = self().also { keyword = key }

    fun pageCapacity(n: Int) = self().also { pageCapacity = n }

    fun pageNum(n: Int) = self().also { pageNum = n }
}

class PoiCitySearchOption : PoiSearchOption<PoiCitySearchOption>() {
    var city: String? = null
        private set

    fun city(name: String) = apply { city = name }
}

class PoiNearbySearchOption : PoiSearchOption<PoiNearbySearchOption>() {
    var location: LatLng? = null
        private set
    var radius = 1000
        private set

    fun location(loc: LatLng) = apply { location = loc }

    fun radius(metres: Int) = apply { radius = metres }
}

class PoiSearch private constructor() {
    companion object {
        fun newInstance() = PoiSearch()
    }

    /** Read when a result arrives, so it goes to the listener set last. */
    private var listener: OnGetPoiSearchResultListener? = null

    fun setOnGetPoiSearchResultListener(l: OnGetPoiSearchResultListener) {
        listener = l
    }

    /**
     * Both searches read only the bundled place data and return nothing, while the SDK's
     * searchInCity and searchNearby ask its online service and return a Boolean telling whether
     * the request was sent.
     */
    fun searchInCity(option: PoiCitySearchOption) {
        val pois = PlaceData.findCity(option.city)?.pois?.filter { it.matches(option.keyword) }
        deliver(pois.orEmpty().map { it.toPoiInfo() }, option)
    }

    fun searchNearby(option: PoiNearbySearchOption) {
        val centre = option.location
        val pois = if (centre == null) emptyList() else PlaceData.cities.flatMap { it.pois }
                .map { it to DistanceUtil.getDistance(it.location, centre) }
                .filter { it.second <= option.radius && it.first.matches(option.keyword) }
                .sortedBy { it.second }
                .map { it.first.toPoiInfo() }
        deliver(pois, option)
    }

    private fun deliver(found: List<PoiInfo>, option: PoiSearchOption<*>) {
        val page = found.drop(option.pageNum * option.pageCapacity).take(option.pageCapacity)
        val result = if (page.isEmpty()) PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null)
        else PoiResult(SearchResult.ERRORNO.NO_ERROR, page)
        PlaceData.post { listener?.onGetPoiResult(result) }
    }
}
