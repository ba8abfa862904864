/*
 * Sends biking, driving and walking route plans through parseRoute to
 * SearchManager.dealRoutePlanResult. Indoor, transit and mass transit results are ignored.
 */
package com.pelrovo.baidumap

import com.baidu.mapapi.search.core.RouteLine
import com.baidu.mapapi.search.core.RouteStep
import com.baidu.mapapi.search.route.BikingRouteResult
import com.baidu.mapapi.search.route.DrivingRouteResult
import com.baidu.mapapi.search.route.IndoorRouteResult
import com.baidu.mapapi.search.route.MassTransitRouteResult
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener
import com.baidu.mapapi.search.route.TransitRouteResult
import com.baidu.mapapi.search.route.WalkingRouteResult

class OnRoutePlanListener : OnGetRoutePlanResultListener {
    override fun onGetIndoorRouteResult(result: IndoorRouteResult?) {
    }

    /**
     * The safe call turns a null result into a null route list, so dealRoutePlanResult gets null
     * rather than being skipped.
     */
    override fun onGetBikingRouteResult(result: BikingRouteResult?) {
        parseRoute(result?.routeLines)
    }

    override fun onGetDrivingRouteResult(result: DrivingRouteResult?) {
        parseRoute(result?.routeLines)
    }

    override fun onGetWalkingRouteResult(result: WalkingRouteResult?) {
        parseRoute(result?.routeLines)
    }

    override fun onGetMassTransitRouteResult(result: MassTransitRouteResult?) {
    }

    override fun onGetTransitRouteResult(result: TransitRouteResult?) {
    }

    /**
     * The out-projected element type lets biking, driving and walking route line lists all share
     * this one method.
     */
    fun parseRoute(routes: List<RouteLine<out RouteStep>>?) {
        SearchManager.dealRoutePlanResult(routes)
    }

}
