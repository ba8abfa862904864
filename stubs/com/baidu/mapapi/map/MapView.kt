// Plain stand-in for the map SDK's map view (the map renderer is not rebuilt): a blank View whose
// BaiduMap keeps the status, overlays, map type and listeners. A touch goes to the touch listener,
// and lifting the finger reports a click at the touched point (linear projection around the centre).
package com.baidu.mapapi.map

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.baidu.mapapi.model.LatLng

class MapView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val map = BaiduMap()

    init {
        setBackgroundColor(0xFFE6E2D3.toInt())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        map.touchListener?.onTouch(event)
        if (event.action == MotionEvent.ACTION_UP) {
            map.clickListener?.onMapClick(pointAt(event.x, event.y))
        }
        return true
    }

    /** The world is 256 * 2^zoom pixels wide, as on a tiled web map. */
    private fun pointAt(x: Float, y: Float): LatLng {
        val status = map.mapStatus
        val degPerPx = 360.0 / (256.0 * Math.pow(2.0, status.zoom.toDouble()))
        val lat = status.target.latitude - (y - height / 2f) * degPerPx * Math.cos(Math.toRadians(status.target.latitude))
        return LatLng(lat.coerceIn(-90.0, 90.0), status.target.longitude + (x - width / 2f) * degPerPx)
    }

    // Nothing is drawn or loaded, so the lifecycle calls have nothing to do.
    fun onPause() {}

    fun onResume() {}

    fun onDestroy() {}
}

class BaiduMap internal constructor() {
    companion object {
        const val MAP_TYPE_NORMAL = 1
    }

    interface OnMapClickListener {
        fun onMapClick(loc: LatLng)
        fun onMapPoiClick(poi: MapPoi): Boolean
    }

    interface OnMapTouchListener {
        fun onTouch(p0: MotionEvent?)
    }

    var mapType = MAP_TYPE_NORMAL
    /** A fresh map shows Beijing at city zoom. */
    var mapStatus = MapStatus(LatLng(39.915, 116.404), 12f)
        private set
    val overlays = ArrayList<Overlay>()
    var clickListener: OnMapClickListener? = null
        private set
    var touchListener: OnMapTouchListener? = null
        private set

    fun setOnMapClickListener(listener: OnMapClickListener) {
        clickListener = listener
    }

    fun setOnMapTouchListener(listener: OnMapTouchListener) {
        touchListener = listener
    }

    fun setMapStatus(update: MapStatusUpdate) {
        mapStatus = MapStatus(update.target, update.zoom ?: mapStatus.zoom)
    }

    fun addOverlay(options: OverlayOptions): Overlay = Overlay(this, options).also { overlays.add(it) }

    fun clear() {
        overlays.clear()
    }
}

class MapStatus(val target: LatLng, val zoom: Float)

/** A move to target, keeping the zoom when it is null. */
class MapStatusUpdate internal constructor(val target: LatLng, val zoom: Float?)

object MapStatusUpdateFactory {
    fun newLatLng(latLng: LatLng) = MapStatusUpdate(latLng, null)

    fun newLatLngZoom(latLng: LatLng, zoom: Float) = MapStatusUpdate(latLng, zoom)
}

/** A labelled place on the map's base layer; only a test's own call reports one here. */
class MapPoi(val position: LatLng)
