// Small working replacement for the map SDK's route planning: from the start through the pass-by
// nodes to the end, up to three routes (straight legs, and legs bent north-south first or east-west
// first), each a line of straight steps with way points every 200 m or so (at most 50 a step), whose
// seconds come from the mode's speed.
package com.baidu.mapapi.search.route

import com.baidu.mapapi.PlaceData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.RouteLine
import com.baidu.mapapi.search.core.RouteNode
import com.baidu.mapapi.search.core.RouteStep
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.utils.DistanceUtil

interface OnGetRoutePlanResultListener {
    fun onGetWalkingRouteResult(result: WalkingRouteResult?)
    fun onGetTransitRouteResult(p0: TransitRouteResult?)
    fun onGetMassTransitRouteResult(p0: MassTransitRouteResult?)
    fun onGetDrivingRouteResult(result: DrivingRouteResult?)
    fun onGetIndoorRouteResult(p0: IndoorRouteResult?)
    fun onGetBikingRouteResult(result: BikingRouteResult?)
}

class WalkingRouteResult(error: ERRORNO, val routeLines: List<RouteLine<RouteStep>>?) : SearchResult(error)

class BikingRouteResult(error: ERRORNO, val routeLines: List<RouteLine<RouteStep>>?) : SearchResult(error)

class DrivingRouteResult(error: ERRORNO, val routeLines: List<RouteLine<RouteStep>>?) : SearchResult(error)

// Transit, mass transit and indoor routes are never planned, so these results never come.
class TransitRouteResult : SearchResult()

class MassTransitRouteResult : SearchResult()

class IndoorRouteResult : SearchResult()

class PlanNode private constructor(val location: LatLng) {
    companion object {
        fun withLocation(location: LatLng) = PlanNode(location)
    }
}

/** What every route option holds: where the route starts and ends. */
open class RoutePlanOption<T : RoutePlanOption<T>> {
    var from: PlanNode? = null
        private set
    var to: PlanNode? = null
        private set

    @Suppress("UNCHECKED_CAST")
    private fun self() = this as T

    fun from(node: PlanNode) = self().also { from = node }

    fun to(node: PlanNode) = self().also { to = node }
}

class WalkingRoutePlanOption : RoutePlanOption<WalkingRoutePlanOption>()

/** Riding type 0 is a bicycle, 1 an electric bicycle. */
class BikingRoutePlanOption : RoutePlanOption<BikingRoutePlanOption>() {
    var ridingType = 0
        private set

    fun ridingType(type: Int) = apply { ridingType = type }
}

class DrivingRoutePlanOption : RoutePlanOption<DrivingRoutePlanOption>() {
    var passBy: List<PlanNode> = emptyList()
        private set

    fun passBy(nodes: List<PlanNode>) = apply { passBy = ArrayList(nodes) }
}

class RoutePlanSearch private constructor() {
    companion object {
        fun newInstance() = RoutePlanSearch()

        // metres a second
        private const val WALK_SPEED = 1.25
        private const val BIKE_SPEED = 4.2
        private const val E_BIKE_SPEED = 6.9
        private const val DRIVE_SPEED = 11.1
        private const val WAY_POINT_SPACING = 200.0
        private const val MAX_WAY_POINTS = 50
    }

    /** Read when a result arrives, so it goes to the listener set last. */
    private var listener: OnGetRoutePlanResultListener? = null

    fun setOnGetRoutePlanResultListener(l: OnGetRoutePlanResultListener) {
        listener = l
    }

    fun walkingSearch(option: WalkingRoutePlanOption) {
        val routes = plan(option.from, option.to, emptyList(), WALK_SPEED)
        val result = WalkingRouteResult(errorOf(routes), routes)
        PlaceData.post { listener?.onGetWalkingRouteResult(result) }
    }

    fun bikingSearch(option: BikingRoutePlanOption) {
        val routes = plan(option.from, option.to, emptyList(), if (option.ridingType == 1) E_BIKE_SPEED else BIKE_SPEED)
        val result = BikingRouteResult(errorOf(routes), routes)
        PlaceData.post { listener?.onGetBikingRouteResult(result) }
    }

    fun drivingSearch(option: DrivingRoutePlanOption) {
        val routes = plan(option.from, option.to, option.passBy, DRIVE_SPEED)
        val result = DrivingRouteResult(errorOf(routes), routes)
        PlaceData.post { listener?.onGetDrivingRouteResult(result) }
    }

    private fun errorOf(routes: List<*>?) =
            if (routes == null) SearchResult.ERRORNO.RESULT_NOT_FOUND else SearchResult.ERRORNO.NO_ERROR

    /** Null when a node is missing or the stops are all one place. */
    private fun plan(from: PlanNode?, to: PlanNode?, passBy: List<PlanNode>, speed: Double): List<RouteLine<RouteStep>>? {
        val start = from?.location ?: return null
        val end = to?.location ?: return null
        val legs = (listOf(start) + passBy.map { it.location } + end).zipWithNext()
        if (legs.all { DistanceUtil.getDistance(it.first, it.second) < 1 }) {
            return null
        }
        val corners = listOf<(LatLng, LatLng) -> LatLng?>(
                { _, _ -> null },
                { a, b -> LatLng(b.latitude, a.longitude) },
                { a, b -> LatLng(a.latitude, b.longitude) })
        return corners.map { corner ->
            val points = arrayListOf(start)
            legs.forEach { (a, b) ->
                corner(a, b)?.let { points.add(it) }
                points.add(b)
            }
            val steps = points.zipWithNext()
                    .filter { DistanceUtil.getDistance(it.first, it.second) >= 1 }
                    .map { (a, b) -> step(a, b, speed) }
            RouteLine(RouteNode(start), RouteNode(end), steps)
        }.distinctBy { line -> line.allStep.map { it.wayPoints } }
    }

    private fun step(a: LatLng, b: LatLng, speed: Double): RouteStep {
        val metres = DistanceUtil.getDistance(a, b)
        val n = Math.ceil(metres / WAY_POINT_SPACING).toInt().coerceIn(1, MAX_WAY_POINTS)
        val wayPoints = (0..n).map {
            LatLng(a.latitude + (b.latitude - a.latitude) * it / n, a.longitude + (b.longitude - a.longitude) * it / n)
        }
        return RouteStep(wayPoints, Math.round(metres).toInt(), Math.round(metres / speed).toInt())
    }
}
