// Plain stand-in for the map SDK's overlays: the options of markers and lines are kept, not drawn.
package com.baidu.mapapi.map

import com.baidu.mapapi.model.LatLng

class Overlay internal constructor(private val map: BaiduMap, val options: OverlayOptions) {
    fun remove() {
        map.overlays.remove(this)
    }
}

abstract class OverlayOptions

class MarkerOptions : OverlayOptions() {
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var zIndex = 0
        private set
    var anchorX = 0.5f
        private set
    var anchorY = 1f
        private set

    fun position(latLng: LatLng) = apply { position = latLng }

    fun icon(descriptor: BitmapDescriptor) = apply { icon = descriptor }

    fun zIndex(z: Int) = apply { zIndex = z }

    fun anchor(x: Float, y: Float) = apply {
        anchorX = x
        anchorY = y
    }
}

class PolylineOptions : OverlayOptions() {
    var width = 5
        private set
    var color = 0xFF000000.toInt()
        private set
    var points: List<LatLng> = emptyList()
        private set

    fun width(w: Int) = apply { width = w }

    fun color(c: Int) = apply { color = c }

    fun points(list: List<LatLng>) = apply { points = ArrayList(list) }
}

/** Names the image of a marker: a drawable resource id or an asset path. */
class BitmapDescriptor internal constructor(val resId: Int, val assetPath: String?)

object BitmapDescriptorFactory {
    fun fromResource(resId: Int) = BitmapDescriptor(resId, null)

    fun fromAssetWithDpi(path: String) = BitmapDescriptor(0, path)
}
