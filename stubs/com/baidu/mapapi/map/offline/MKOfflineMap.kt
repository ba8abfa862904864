// Small working replacement for the map SDK's offline maps: the city list is the place data's
// provinces and cities (PlaceData), and start(cityID) moves that city through waiting, downloading
// and done, reporting each step on the main thread. No map data is fetched: there is no renderer.
package com.baidu.mapapi.map.offline

import android.os.Handler
import android.os.Looper
import com.baidu.mapapi.PlaceData
import java.util.Optional

interface MKOfflineMapListener {
    /** For type 0 (an update), state holds the city id; getUpdateInfo gives its status. */
    fun onGetOfflineMapState(type: Int, state: Int)
}

/** A city, or a province whose childCities are its cities (empty for a city). */
class MKOLSearchRecord(val cityID: Int, val cityName: String, val childCities: ArrayList<MKOLSearchRecord>)

class MKOLUpdateElement {
    companion object {
        const val DOWNLOADING = 1
        const val WAITING = 2
        const val FINISHED = 4
    }

    var status = WAITING
        internal set
}

class MKOfflineMap {
    companion object {
        const val TYPE_DOWNLOAD_UPDATE = 0
        private const val WAIT_MILLIS = 500L
        private const val DOWNLOAD_MILLIS = 1500L
    }

    private var listener: MKOfflineMapListener? = null
    private val updates = HashMap<Int, MKOLUpdateElement>()
    private val handler = Handler(Looper.getMainLooper())

    fun init(l: MKOfflineMapListener) {
        listener = l
    }

    val offlineCityList: List<MKOLSearchRecord>
        get() = PlaceData.regions.map { region ->
            MKOLSearchRecord(region.id, region.name,
                    region.cities.mapTo(ArrayList()) { MKOLSearchRecord(it.id, it.name, ArrayList()) })
        }

    /**
     * Null for a city not started. The type is left to the caller, as the SDK's Java type is, so
     * code may test it for null or not.
     */
    fun getUpdateInfo(cityID: Int) = Optional.ofNullable(updates[cityID]).orElse(null)

    /** False for an id the city list does not hold, or a city already started. */
    fun start(cityID: Int): Boolean {
        if (PlaceData.cities.none { it.id == cityID } || updates.containsKey(cityID)) {
            return false
        }
        val element = MKOLUpdateElement()
        updates[cityID] = element
        report(cityID, element, 0L, MKOLUpdateElement.WAITING)
        report(cityID, element, WAIT_MILLIS, MKOLUpdateElement.DOWNLOADING)
        report(cityID, element, WAIT_MILLIS + DOWNLOAD_MILLIS, MKOLUpdateElement.FINISHED)
        return true
    }

    private fun report(cityID: Int, element: MKOLUpdateElement, delay: Long, status: Int) {
        handler.postDelayed({
            element.status = status
            listener?.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID)
        }, delay)
    }
}
