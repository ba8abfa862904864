// Small working replacement for the map SDK's coordinate converter: GPS (WGS-84) to the map's BD-09
// by the public formulas, WGS-84 to GCJ-02 (no offset outside China, fading out over half a degree
// beyond its box so that every map point near the border has a GPS point) and GCJ-02 to BD-09.
package com.baidu.mapapi.utils

import com.baidu.mapapi.model.LatLng

class CoordinateConverter {
    enum class CoordType { GPS }

    private lateinit var source: LatLng

    fun coord(latLng: LatLng): CoordinateConverter = apply { source = latLng }

    /** GPS is the only source type there is, so nothing needs keeping. */
    fun from(coordType: CoordType): CoordinateConverter = this

    fun convert(): LatLng = gcj2bd(wgs2gcj(source))

    companion object {
        private const val A = 6378245.0
        private const val EE = 0.00669342162296594323
        private const val X_PI = Math.PI * 3000.0 / 180.0

        private const val FADE = 0.5

        /** 1 inside China's box, falling to 0 at FADE degrees beyond it: a jump would leave gaps. */
        private fun chinaWeight(lat: Double, lng: Double) =
                (1 - maxOf(72.004 - lng, lng - 137.8347, 0.8293 - lat, lat - 55.8271, 0.0) / FADE).coerceAtLeast(0.0)

        private fun transformLat(x: Double, y: Double): Double {
            var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
            ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
            ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
            ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0
            return ret
        }

        private fun transformLng(x: Double, y: Double): Double {
            var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
            ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
            ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
            ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0
            return ret
        }

        private fun wgs2gcj(p: LatLng): LatLng {
            val weight = chinaWeight(p.latitude, p.longitude)
            if (weight == 0.0) return p
            val radLat = p.latitude / 180.0 * Math.PI
            var magic = Math.sin(radLat)
            magic = 1 - EE * magic * magic
            val sqrtMagic = Math.sqrt(magic)
            val dLat = transformLat(p.longitude - 105.0, p.latitude - 35.0) * 180.0 /
                    ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI)
            val dLng = transformLng(p.longitude - 105.0, p.latitude - 35.0) * 180.0 /
                    (A / sqrtMagic * Math.cos(radLat) * Math.PI)
            return LatLng(p.latitude + weight * dLat, p.longitude + weight * dLng)
        }

        private fun gcj2bd(p: LatLng): LatLng {
            val x = p.longitude
            val y = p.latitude
            val z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI)
            val theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI)
            return LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065)
        }
    }
}
