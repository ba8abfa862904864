/*
 * Turns a Baidu route into a timed list of GPS fixes and draws routes and markers on a BaiduMap.
 * baiduRoute2gpsList collects the route's start, step waypoints and terminal, each with a speed,
 * then converts each point through baidu2gps and stamps speed, bearing and running time on it.
 * baidu2gps inverts the GPS-to-Baidu conversion by repeated forward conversion, since this code
 * only converts from GPS. The marker overloads all end in the BitmapDescriptor one, and
 * addSingleMarker keeps its last marker in MapUtils.sigleOverlay.
 */
package com.pelrovo.baidumap

import android.graphics.Color
import android.location.Location
import android.support.annotation.DrawableRes
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.RouteLine
import com.baidu.mapapi.search.core.RouteStep
import com.baidu.mapapi.utils.CoordinateConverter
import com.baidu.mapapi.utils.DistanceUtil

object MapUtils {

    /**
     * Holds the marker last placed by addSingleMarker so the next call can remove it; null until
     * the first call.
     */
    var sigleOverlay: Overlay? = null

    /**
     * The time of each returned Location counts milliseconds from the first kept point, not
     * wall-clock time.
     */
    fun baiduRoute2gpsList(route: RouteLine<out RouteStep>): ArrayList<Location> {
        val points = ArrayList<LatLng>()
        val speeds = ArrayList<Float>()

        // Start and terminal get speed 0, and every add pairs a point with a speed, so both lists
        // stay index-aligned.
        if (route.starting != null) {
            points.add(route.starting.location)
            speeds.add(0f)
        }
        for (step in route.allStep) {
            val speed: Float
            // A step without positive duration falls back to the route's average speed; a step of
            // 100 m over 20 s gives 5 m/s.
            if (step.duration <= 0) {
                speed = route.distance.toFloat() / route.duration
            } else {
                speed = step.distance.toFloat() / step.duration
            }
            for (wayPoint in step.wayPoints.orEmpty()) {
                points.add(wayPoint)
                speeds.add(speed)
            }
        }
        if (route.terminal != null) {
            points.add(route.terminal.location)
            speeds.add(0f)
        }

        val result = ArrayList<Location>()

        var elapsedMillis = 0L
        for (i in points.indices) {
            // 绘图规避，如果两个点间距小于2米，跳过
            // The earlier of the two is skipped, so the stretch that starts at the later one is still timed.
            if (i < points.size - 1 && DistanceUtil.getDistance(points[i], points[i + 1]) < 2)
                continue

            // Location(gpsLoc) copies the converted coordinates into a new Location before speed,
            // time and bearing are set.
            val gpsLoc = baidu2gps(points[i])
            val loc = Location(gpsLoc)
            // 设置移动速度和方向
            loc.speed = speeds[i]
            loc.time = elapsedMillis
            // The last point has no successor, so its bearing is 0.
            loc.bearing = if (i < points.size - 1)
                getBearing(points[i], points[i + 1])
            else
                0.0f
            // Time is added after add(), so each fix carries the time it is reached; 10 m at 5 m/s
            // adds 2000 ms for the following point.
            result.add(loc)

            // The starting node has speed 0, so the way on from it is timed at the next point's speed.
            elapsedMillis += if (i < points.size - 1)
                (DistanceUtil.getDistance(points[i], points[i + 1]) / (if (speeds[i] > 0) speeds[i] else speeds[i + 1]) * 1000.0).toLong()
            else
                0L
        }
        return result
    }

    /**
     * atan2 gives the counter-clockwise angle from east, and 90 minus it turns that into clockwise
     * from north. For a point due west, atan2(0, -1) is 180, so b is -90, and the wrap below gives
     * 270.
     */
    private fun getBearing(currentPoint: LatLng, nextPoint: LatLng): Float {
        var b = 90.0 - Math.atan2( // 地理坐标系转为数学坐标系
                nextPoint.latitude - currentPoint.latitude, nextPoint.longitude - currentPoint.longitude) * 180 / Math.PI
        // b lies in -90..270, so only negatives need wrapping, giving 0..360; rounding b*10 then
        // keeps one decimal, so 45.27 becomes 45.3.
        if (b < 0)
            b += 360.0  // 数学坐标转换为指南针坐标
        // 保留小数点后一位
        return Math.round(b * 10) / 10.0f
    }

    /**
     * Converts a platform GPS fix to Baidu map coordinates.
     */
    fun gps2baidu(location: Location): LatLng {
        val sourceLatLng = LatLng(location.latitude, location.longitude)
        val converter = CoordinateConverter()
        converter.coord(sourceLatLng)
        converter.from(CoordinateConverter.CoordType.GPS)
        return converter.convert()
    }

    fun baidu2gps(baiduP: LatLng): Location {
        val converter = CoordinateConverter()
        converter.coord(baiduP)
        converter.from(CoordinateConverter.CoordType.GPS)
        val shifted = converter.convert()

        // The first guess moves baiduP back by its own shift; if a latitude of 30.0 converts to
        // 30.006, the guess is 29.994.
        var offsetLatLng = LatLng(2 * baiduP.latitude - shifted.latitude, 2 * baiduP.longitude - shifted.longitude)
        while (true) {
            val converterA = CoordinateConverter()
            converterA.coord(offsetLatLng)
            converterA.from(CoordinateConverter.CoordType.GPS)
            val temp = converterA.convert()

            // The loop ends only when both latitude and longitude of the forward conversion are
            // within 0.00001 degrees of baiduP.
            if (Math.abs(baiduP.latitude - temp.latitude) < 0.00001 && Math.abs(baiduP.longitude - temp.longitude) < 0.00001){
                break
            }

            // 按剩余偏差的一半逐步逼近
            offsetLatLng = LatLng(offsetLatLng.latitude + (baiduP.latitude - temp.latitude) / 2,
                    offsetLatLng.longitude + (baiduP.longitude - temp.longitude) / 2)
        }
        // Only latitude and longitude are set here; speed, time and bearing are left to the
        // caller.
        var loc = Location("gps")
        loc.latitude = offsetLatLng.latitude
        loc.longitude = offsetLatLng.longitude

        return loc
    }
}

/**
 * Clearing first leaves only this route's line and its start and end markers on the map.
 */
fun BaiduMap.addRoute(route: RouteLine<out RouteStep>) {
    clear()
    val poiList = ArrayList<LatLng>()
    route.starting?.also {
        addStartIcon(it.location)
        poiList.add(it.location)
    }
    // Steps with null waypoints are skipped, so addAll never receives null.
    route.allStep.forEach {
        if (it.wayPoints == null)
            return@forEach
        poiList.addAll(it.wayPoints)
    }
    route.terminal?.also {
        addEndIcon(it.location)
        poiList.add(it.location)
    }
    // The line joins the points in route order, and an alpha of 178 of 255 makes it about 70%
    // opaque.
    val polyline = PolylineOptions().width(7).color(Color.argb(178, 0, 78, 255)).points(poiList)
    addOverlay(polyline)
}

fun BaiduMap.addStartIcon(loc: LatLng) {
    addOverlay(MarkerOptions().apply {
        position(loc)
        icon(BitmapDescriptorFactory.fromAssetWithDpi("SDK_Default_Icon_Start.png"))
        zIndex(10)
    })
}

fun BaiduMap.addEndIcon(loc: LatLng) {
    addOverlay(MarkerOptions().apply {
        position(loc)
        icon(BitmapDescriptorFactory.fromAssetWithDpi("SDK_Default_Icon_End.png"))
        zIndex(10)
    })
}

fun BaiduMap.addMarker(
    location: LatLng,
    @DrawableRes resId: Int,
    anchorX: Float,
    anchorY: Float
): Overlay {
    return addMarker(location, BitmapDescriptorFactory.fromResource(resId), anchorX, anchorY)
}

fun BaiduMap.addMarker(
    location: LatLng,
    assetFilePath: String,
    anchorX: Float,
    anchorY: Float
): Overlay {
    return addMarker(location, BitmapDescriptorFactory.fromAssetWithDpi(assetFilePath), anchorX, anchorY)
}

/**
 * The anchor is the fraction of the icon placed on location: 0.5, 0.5 centres it, and 0.5, 1 puts
 * its bottom centre on the point.
 */
fun BaiduMap.addMarker(
    location: LatLng,
    bitmap: BitmapDescriptor,
    anchorX: Float,
    anchorY: Float
): Overlay {
    return addOverlay(MarkerOptions().anchor(anchorX, anchorY).position(location).icon(bitmap))
}

fun BaiduMap.addRoundMarker(location: LatLng, @DrawableRes resId: Int): Overlay {
    return addMarker(location, resId, 0.5f, 0.5f)
}

fun BaiduMap.addAboveMarker(location: LatLng, @DrawableRes resId: Int): Overlay {
    return addMarker(location, resId, 0.5f, 1f)
}

fun BaiduMap.addRoundMarker(location: LatLng, assetFilePath: String): Overlay {
    return addMarker(location, assetFilePath, 0.5f, 0.5f)
}

fun BaiduMap.addAboveMarker(location: LatLng, assetFilePath: String): Overlay {
    return addMarker(location, assetFilePath, 0.5f, 1f)
}

/**
 * Removing the previous marker first leaves at most one marker from this function on the map; the
 * first call finds null and removes nothing.
 */
fun BaiduMap.addSingleMarker(location: LatLng, @DrawableRes resId: Int) {
    MapUtils.sigleOverlay?.remove()
    MapUtils.sigleOverlay = addAboveMarker(location, resId)
}
