// Plain stand-in for the map SDK's start-up call: the stand-ins need no key, service or set-up.
package com.baidu.mapapi

import android.content.Context

object SDKInitializer {
    /** Nothing to start: the place data loads on first use (see PlaceData). */
    fun initialize(context: Context) {
    }
}
