// Small working replacement for the map SDK's geocoder over the place data (PlaceData): geocode finds
// a city by name (level "城市"), reverse geocode names the city nearest to a point.
package com.baidu.mapapi.search.geocode

import com.baidu.mapapi.PlaceData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult

interface OnGetGeoCoderResultListener {
    fun onGetGeoCodeResult(geoCodeResult: GeoCodeResult?)
    fun onGetReverseGeoCodeResult(reverseGeoCodeResult: ReverseGeoCodeResult?)
}

class GeoCodeOption {
    var city: String? = null
        private set
    var address: String? = null
        private set

    fun city(name: String) = apply { city = name }

    fun address(name: String) = apply { address = name }
}

class ReverseGeoCodeOption {
    var location: LatLng? = null
        private set

    fun location(loc: LatLng) = apply { location = loc }
}

class GeoCodeResult(error: ERRORNO, val location: LatLng?, val level: String?) : SearchResult(error)

class ReverseGeoCodeResult(error: ERRORNO, val addressDetail: AddressComponent?) : SearchResult(error) {
    class AddressComponent(val city: String)
}

class GeoCoder private constructor() {
    companion object {
        fun newInstance() = GeoCoder()
    }

    /** Read when a result arrives, so it goes to the listener set last. */
    private var listener: OnGetGeoCoderResultListener? = null

    fun setOnGetGeoCodeResultListener(l: OnGetGeoCoderResultListener) {
        listener = l
    }

    /** The address (else the city) is looked up as a city name. */
    fun geocode(option: GeoCodeOption) {
        val city = PlaceData.findCity(option.address ?: option.city)
        val result = if (city == null) GeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, null)
        else GeoCodeResult(SearchResult.ERRORNO.NO_ERROR, city.centre, "城市")
        PlaceData.post { listener?.onGetGeoCodeResult(result) }
    }

    fun reverseGeoCode(option: ReverseGeoCodeOption) {
        val city = option.location?.let { PlaceData.nearestCity(it) }
        val result = if (city == null) ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null)
        else ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, ReverseGeoCodeResult.AddressComponent(city.name))
        PlaceData.post { listener?.onGetReverseGeoCodeResult(result) }
    }
}
