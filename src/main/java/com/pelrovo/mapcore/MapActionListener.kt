/*
 * Callbacks for the menu button, a picked point, and a picked route with a mode.
 */
package com.pelrovo.mapcore

import android.content.Context
import android.location.Location

interface MapActionListener {
    fun onMenuBtnClick(context:Context)
    fun pickPoint(location:Location)
    fun pickRoute(route:ArrayList<Location>, mode:Int)
}
