package com.pelrovo.baidumap

import android.graphics.Color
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

/**
 * Clears every overlay on the map first, so only this route and its start and end markers remain
 * afterwards.
 */
fun BaiduMap.addRoute(route: RouteLine<out RouteStep>) {
    clear()
    val poiList = ArrayList<LatLng>()
    route.starting?.also {
        addStartIcon(it.location)
        poiList.add(it.location)
    }
    route.allStep.forEach {
        // Steps without way points add nothing, so the line joins the neighbouring points directly
        // across them.
        if (it.wayPoints == null)
            return@forEach
        poiList.addAll(it.wayPoints)
    }
    route.terminal?.also {
        addEndIcon(it.location)
        poiList.add(it.location)
    }
    // Points run in order: start, each step's way points, then terminal. An alpha of 178 out of
    // 255 leaves the line partly transparent.
    val polyline = PolylineOptions().width(7).color(Color.argb(178, 0, 78, 255)).points(poiList)
    addOverlay(polyline)
}

fun BaiduMap.addStartIcon(loc: LatLng) {
    addOverlay(MarkerOptions().apply {
        position(loc)
        icon(BitmapDescriptorFactory.fromAssetWithDpi("SDK_Default_Icon_Start.png"))
        // A zIndex of 10 draws this marker over overlays with a lower zIndex, such as the route
        // line.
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

fun BaiduMap.addMarker(
    location: LatLng,
    bitmap: BitmapDescriptor,
    anchorX: Float,
    anchorY: Float
): Overlay {
    // The anchor is a fraction of the icon size: (0.5, 0.5) centres the icon on the location, and
    // (0.5, 1) puts its bottom centre there.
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

fun BaiduMap.addSingleMarker(location: LatLng, @DrawableRes resId: Int) {
    // The previous marker is removed first, so only one marker added through this function stays
    // on the map.
    MapUtils.sigleOverlay?.remove()
    MapUtils.sigleOverlay = addAboveMarker(location, resId)
}
