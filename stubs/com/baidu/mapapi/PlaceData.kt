// Part of the small working replacement for the map SDK: the place data that search, geocode, route
// and offline answers come from, read from map_places.json on the class path (stubs/data), and the
// main-thread delivery of results.
//
// File format: {"regions": [region, ...]}; a region is either a city
// {"id": Int, "name": "...", "lat": Double, "lng": Double, "pois": [{"name", "address", "lat", "lng"}]}
// or a province {"id": Int, "name": "...", "cities": [city, ...]}. Coordinates are the map's (BD-09).
package com.baidu.mapapi

import android.os.Handler
import android.os.Looper
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.utils.DistanceUtil
import org.json.JSONObject

internal object PlaceData {
    class Poi(val name: String, val address: String, val location: LatLng, val city: City) {
        fun toPoiInfo() = PoiInfo().also {
            it.name = name
            it.address = address
            it.location = location
            it.city = city.name
        }

        fun matches(keyword: String) = name.contains(keyword) || address.contains(keyword)
    }

    class City(val id: Int, val name: String, val centre: LatLng) {
        val pois = ArrayList<Poi>()
    }

    /** A top-level entry: a city (no cities of its own) or a province holding cities. */
    class Region(val id: Int, val name: String, val cities: List<City>)

    val regions = ArrayList<Region>()
    val cities = ArrayList<City>()

    init {
        val text = PlaceData::class.java.classLoader!!.getResourceAsStream("map_places.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val list = JSONObject(text).getJSONArray("regions")
        for (i in 0 until list.length()) {
            val region = list.getJSONObject(i)
            val children = region.optJSONArray("cities")
            if (children == null) {
                readCity(region)
                regions.add(Region(region.getInt("id"), region.getString("name"), emptyList()))
            } else {
                val own = (0 until children.length()).map { readCity(children.getJSONObject(it)) }
                regions.add(Region(region.getInt("id"), region.getString("name"), own))
            }
        }
    }

    private fun readCity(json: JSONObject): City {
        val city = City(json.getInt("id"), json.getString("name"), LatLng(json.getDouble("lat"), json.getDouble("lng")))
        val pois = json.optJSONArray("pois")
        for (i in 0 until (pois?.length() ?: 0)) {
            val poi = pois!!.getJSONObject(i)
            city.pois.add(Poi(poi.getString("name"), poi.getString("address"),
                    LatLng(poi.getDouble("lat"), poi.getDouble("lng")), city))
        }
        cities.add(city)
        return city
    }

    /** "北京" and "北京市" both name the city 北京市. */
    fun findCity(name: String?): City? {
        val key = name?.trim()?.removeSuffix("市") ?: return null
        return cities.firstOrNull { it.name.removeSuffix("市") == key }
    }

    fun nearestCity(loc: LatLng): City? = cities.minByOrNull { DistanceUtil.getDistance(it.centre, loc) }

    /** Results reach their listeners on the main thread, after the call that asked for them. */
    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
