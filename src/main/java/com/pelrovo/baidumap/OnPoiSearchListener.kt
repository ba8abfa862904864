/*
 * Turns each POI search result into exactly one call to SearchManager.dealSearchResult, passing
 * the city info and query type given at construction. A null result, an error code or a null POI
 * list is reported as an empty list, not dropped, so the caller still gets a reply. Detail and
 * indoor results are ignored.
 */
package com.pelrovo.baidumap

import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener
import com.baidu.mapapi.search.poi.PoiDetailResult
import com.baidu.mapapi.search.poi.PoiDetailSearchResult
import com.baidu.mapapi.search.poi.PoiIndoorResult
import com.baidu.mapapi.search.poi.PoiResult

/**
 * @param cityInfo 当前城市
 * @param type 查询类型
 */
class OnPoiSearchListener(var cityInfo: PoiInfo?, var type: Int) : OnGetPoiSearchResultListener {
    override fun onGetPoiResult(poiResult: PoiResult?) {
        if (poiResult == null || poiResult.error != SearchResult.ERRORNO.NO_ERROR || poiResult.allPoi == null) {
            SearchManager.dealSearchResult(cityInfo, arrayListOf(), type)
            return
        }
        SearchManager.dealSearchResult(cityInfo, poiResult.allPoi, type)
    }

    override fun onGetPoiDetailResult(poiDetailResult: PoiDetailResult?) {
    }

    override fun onGetPoiDetailResult(poiDetailResult: PoiDetailSearchResult?) {
    }

    override fun onGetPoiIndoorResult(poiResult: PoiIndoorResult?) {
    }
}
