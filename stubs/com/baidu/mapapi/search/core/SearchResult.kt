// Small working replacement for the map SDK's search result types: the error value every result
// carries, and the place, route line and route step that results hold.
package com.baidu.mapapi.search.core

import android.os.Parcel
import android.os.Parcelable
import com.baidu.mapapi.model.LatLng

open class SearchResult(val error: ERRORNO = ERRORNO.NO_ERROR) {
    enum class ERRORNO { NO_ERROR, RESULT_NOT_FOUND }
}

class PoiInfo() : Parcelable {
    var name: String? = null
    var address: String? = null
    var city: String? = null
    lateinit var location: LatLng

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(address)
        dest.writeString(city)
        dest.writeParcelable(location, flags)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PoiInfo> {
            override fun createFromParcel(source: Parcel) = PoiInfo().apply {
                name = source.readString()
                address = source.readString()
                city = source.readString()
                location = source.readParcelable(LatLng::class.java.classLoader)!!
            }

            override fun newArray(size: Int) = arrayOfNulls<PoiInfo>(size)
        }
    }
}

class RouteNode(val location: LatLng)

/** One straight stretch of a route: its way points in order (null for a step without any), metres and seconds. */
open class RouteStep(val wayPoints: List<LatLng>?, val distance: Int, val duration: Int)

/** A route from starting to terminal: its steps in order, with their total metres and seconds. */
open class RouteLine<T : RouteStep>(val starting: RouteNode?, val terminal: RouteNode?, val allStep: List<T>) {
    val distance = allStep.sumOf { it.distance }
    val duration = allStep.sumOf { it.duration }
}
