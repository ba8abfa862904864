/*
 * Singleton entry point for the map module. init starts the Baidu map SDK and the database helper
 * with the Application. The start methods open the screens held in the class fields, and
 * refreshCurrentLocation hands a location to the registered map fragment on its UI thread.
 */
package com.pelrovo.mapcore

import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.support.v4.app.Fragment

import com.baidu.mapapi.SDKInitializer
import com.lantevel.locationmocker.db.DBHelper

import java.lang.ref.WeakReference

object MapController {
    const val REQUEST_CODE_FAVORITE = 1
    /**
     * A weak reference, so this object never keeps a fragment alive; once it is cleared, location
     * refreshes are dropped.
     */
    var mapFragment: WeakReference<BaseMapFragment>? = null

    var offlineMapClass: Class<OfflineMapActivity> = OfflineMapActivity::class.java
    var favoriteActivityClass: Class<FavoriteActivity> = FavoriteActivity::class.java

    fun init(context: Application) {
        SDKInitializer.initialize(context)
        DBHelper.init(context)
    }

    fun startOfflineMap(context: Context) {
        context.startActivity(Intent(context, offlineMapClass))
    }

    fun startFavoriteActivityForResult(context: Fragment) {
        context.startActivityForResult(Intent(context.activity, favoriteActivityClass), REQUEST_CODE_FAVORITE)
    }

    fun startFavoriteActivity(context: Context) {
        context.startActivity(Intent(context, favoriteActivityClass))
    }

    fun refreshCurrentLocation(location: Location) {
        mapFragment?.get()?.activity?.runOnUiThread {
            // Reads the reference again inside the runnable, because the fragment may be gone by
            // the time the UI thread runs it.
            mapFragment?.get()?.refreshCurrentLocation(location)
        }
    }
}
