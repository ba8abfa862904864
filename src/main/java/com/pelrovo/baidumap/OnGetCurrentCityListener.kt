/*
 * Handles reverse geocode results: on success, the city from the address detail goes to
 * SearchManager.searchInCity with the stored keyword and city info. Forward geocode results are
 * ignored.
 */
package com.pelrovo.baidumap

import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult

/**
 * 通过LBS获取当前的城市信息
 * @param key 搜索找词
 * @param mCityInfo 城市信息
 */
class OnGetCurrentCityListener(var key: String, var mCityInfo: PoiInfo?) : OnGetGeoCoderResultListener {
    override fun onGetGeoCodeResult(geoCodeResult: GeoCodeResult?) {
    }

    override fun onGetReverseGeoCodeResult(reverseGeoCodeResult: ReverseGeoCodeResult?) {
        if (reverseGeoCodeResult != null) {
            // A null result, any error code or a null address detail ends the chain without any
            // call.
            if (reverseGeoCodeResult.error === SearchResult.ERRORNO.NO_ERROR) {
                reverseGeoCodeResult.addressDetail?.also {
                    SearchManager.searchInCity(key, it.city, mCityInfo)
                }
            }
        }
    }
}
