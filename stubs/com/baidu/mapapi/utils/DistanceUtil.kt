// Small working replacement for the map SDK's distance helper: great-circle (haversine) distance.
package com.baidu.mapapi.utils

import com.baidu.mapapi.model.LatLng

object DistanceUtil {
    private const val EARTH_RADIUS = 6371000.0

    /** Distance in metres between two points. */
    fun getDistance(p1: LatLng, p2: LatLng): Double {
        val dLat = Math.toRadians(p2.latitude - p1.latitude)
        val dLng = Math.toRadians(p2.longitude - p1.longitude)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(p1.latitude)) * Math.cos(Math.toRadians(p2.latitude)) *
                Math.sin(dLng / 2) * Math.sin(dLng / 2)
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }
}
