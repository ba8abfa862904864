/*
 * Runs a Baidu map screen where a map tap, a search result, typed coordinates or a returned
 * favorite becomes the selected point, and an action dialog opens for it. moveAndHandle is the
 * shared path: it recenters the map, stores selectedLoc and calls showHandle, which shows the
 * dialog and a marker. Route planning keeps state across dialog clicks: "start" stores startLoc
 * and clears passby, "add" appends waypoints, and "end" calls SearchManager.planRoute. Searches
 * and plans report back through searchListener, which opens SearchResultDialog, draws routes or
 * falls back to moveAndHandle. onCreate publishes the fragment to MapController as a weak
 * reference.
 */
package com.pelrovo.mapcore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.core.RouteLine
import com.baidu.mapapi.search.core.RouteStep
import com.baidu.mapapi.search.route.PlanNode
import com.pelrovo.baidumap.MapUtils
import com.pelrovo.baidumap.OnLocationSelectListener
import com.pelrovo.baidumap.OnSearchListener
import com.pelrovo.baidumap.R
import com.pelrovo.baidumap.SearchManager
import com.pelrovo.baidumap.SearchResultDialog
import com.pelrovo.baidumap.addAboveMarker
import com.pelrovo.baidumap.addRoundMarker
import com.pelrovo.baidumap.addRoute
import com.pelrovo.baidumap.addSingleMarker
import com.pelrovo.baidumap.addStartIcon
import com.pelrovo.core.utils.requireView

import java.lang.ref.WeakReference

import org.jetbrains.anko.toast

/**
 * Implements OnLocationSelectListener through moveAndHandle(LatLng), so any caller holding the
 * fragment as that listener takes the same path as a map tap.
 */
class BaseMapFragment : Fragment(), OnLocationSelectListener {
    companion object {
        /**
         * Argument key read in onViewCreated as a Location, used to draw the current-position
         * marker on first display.
         */
        const val INTENT_KEY_CURRENT_LOCATION = "intent.key.current.location"
        const val PREFERENCE_NAME = "map_module"
        /**
         * Read once in onViewCreated to set up the mode switch; this class does not write it.
         */
        const val PREFERENCE_MODE_SWITCHS = "mapSwitch"
    }

    /**
     * Holds the latest action or route dialog; each show replaces it, so later dismiss calls reach
     * only the newest one.
     */
    var handleDialog: Snackbar? = null
    /**
     * Reset to in-city search whenever the search box loses focus or a nearby search is sent, so
     * nearby mode lasts for one query only.
     */
    var searchType = SearchResultDialog.TYPE_SEARCH_IN_CITY //定义当前搜索类型，0代表当前城市搜索，1代表附近搜索
    /**
     * Updated by the mode switch and passed to each action dialog, to planRoute and to pickRoute.
     */
    var mapMode = ModeSwitch.MODE_SINGLE_POINT // mode 代表驾车和公交模式
    /**
     * Null until onViewCreated; the search button and showHandle use it with !!, so both need the
     * view to exist.
     */
    var baiduMap: BaiduMap? = null
    /**
     * Set by every moveAndHandle and used as the centre for nearby searches.
     */
    var selectedLoc: LatLng? = null

    /**
     * Set by changeRoute; the confirm callback converts it with MapUtils.baiduRoute2gpsList before
     * handing it to mapActionListener.
     */
    var selectedRoute: RouteLine<out RouteStep>? = null
    /**
     * Waypoints in the order they were added; cleared when a start point is chosen and after each
     * plan result.
     */
    var passby: ArrayList<PlanNode> = arrayListOf()
    var startLoc: LatLng? = null // 规划路线起点
    var endLoc: LatLng? = null // 规划路线终点
    /**
     * Holds only the current-position marker; refreshCurrentLocation removes the old entries
     * before adding one, so the list never holds more than one.
     */
    var overlayList: ArrayList<WeakReference<Overlay>> = arrayListOf<WeakReference<Overlay>>()
    var menuIconId: Int = 0
    var menuListener: View.OnClickListener? = null

    var searchResultDialog = SearchResultDialog(this)

    var searchListener: OnSearchListener = object : OnSearchListener {
        override fun onRoutePlanResult(routes: List<RouteLine<out RouteStep>>?) {
            //规划完成重置规划参数
            startLoc = null
            endLoc = null
            passby.clear()
            if (routes != null && routes.isNotEmpty()) {
                activity?.apply {
                    // The route dialog gets the route count; routeListener gets an index and draws
                    // that route, and confirm sends whichever route was drawn last.
                    handleDialog = MapHandlerDialog(this, routes.size,
                            routeListener = { changeRoute(routes[it]) },
                            routeConfirmListener = {
                                selectedRoute?.apply {
                                    mapActionListener?.pickRoute(MapUtils.baiduRoute2gpsList(this), mapMode)
                                }
                            }).show(this@BaseMapFragment.view)
                    // Draws the first route at once, so selectedRoute is set before the user can
                    // confirm.
                    changeRoute(routes[0])
                }
            } else {
                activity?.apply {
                    Toast.makeText(this, "没有找到任何路线，请重新规划！", Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun onSearchResult(cityInfo: PoiInfo?, poiList: List<PoiInfo>, type: Int) {
            var cannotFindRequest = false
            // size == 1 && city is Empty可说明没有在当前城市中搜索到
            if (poiList.size == 1 && TextUtils.isEmpty(poiList[0].city)) {
                cannotFindRequest = true
            }
            // Example: three results open the list dialog; a single result with an empty city
            // counts as not found and falls to the else branch, which jumps to cityInfo's location
            // if there is one and otherwise shows a toast.
            if (poiList.isNotEmpty() && cannotFindRequest == false) {
                val args = Bundle()
                args.putParcelableArrayList(SearchResultDialog.INTENT_KEY_SEARCH_RESULTS, ArrayList(poiList))
                args.putParcelable(SearchResultDialog.INTENT_KEY_SEARCH_CITY, cityInfo)
                args.putInt(SearchResultDialog.INTENT_KEY_SEARCH_TYPE, type)
                // The dialog's top offset is the search box's window y plus its height, for
                // example 120 + 56 = 176, so the list opens just below the box.
                val location = IntArray(2)
                requireView().findViewById<SearchView>(R.id.search_edit).getLocationInWindow(location)
                args.putInt(SearchResultDialog.INTENT_KEY_TOP, location[1] + requireView().findViewById<SearchView>(R.id.search_edit).height)
                searchResultDialog.arguments = args
                searchResultDialog.show(fragmentManager, searchResultDialog.javaClass.simpleName)
            } else {
                if (cityInfo == null) {
                    activity?.apply {
                        Toast.makeText(this, "没有找到任何结果！", Toast.LENGTH_LONG).show()
                    }
                } else {
                    moveAndHandle(cityInfo.location)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A weak reference, so MapController's hold on the fragment does not keep it alive.
        MapController.mapFragment = WeakReference<BaseMapFragment>(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(activity).inflate(R.layout.base_map_fragment, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.favorites_btn).setOnClickListener {
            MapController.startFavoriteActivityForResult(this@BaseMapFragment)
        }
        baiduMap = requireView().findViewById<MapView>(R.id.mapview).map
        baiduMap?.mapType = BaiduMap.MAP_TYPE_NORMAL
        baiduMap?.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(loc: LatLng) {
                moveAndHandle(loc)
            }

            override fun onMapPoiClick(poi: MapPoi): Boolean {
                moveAndHandle(poi.position)
                return false
            }
        })
        // Any touch clears the search box focus, and that runs the focus listener below, which
        // resets the hint and search type and hides the keyboard.
        baiduMap?.setOnMapTouchListener(object : BaiduMap.OnMapTouchListener {
            override fun onTouch(event: MotionEvent?) {
                requireView().findViewById<SearchView>(R.id.search_edit).clearFocus()
            }

        })
        requireView().findViewById<SearchView>(R.id.search_edit).setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    requireView().findViewById<SearchView>(R.id.search_edit).queryHint = getString(R.string.search_in_city_hint)
                    searchType = SearchResultDialog.TYPE_SEARCH_IN_CITY
                    val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                } else {
                    val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.showSoftInput(view.findViewById(R.id.search_src_text), InputMethodManager.SHOW_IMPLICIT)
                }
            }
        })
        // In-city mode tries the text as coordinates first, so "39.9,116.4" moves straight there;
        // other text is searched around the current map centre. Nearby mode searches around
        // selectedLoc and then goes back to in-city mode.
        requireView().findViewById<TextView>(R.id.search_btn).setOnClickListener {
            val keyword = requireView().findViewById<SearchView>(R.id.search_edit).query.toString()
            if (searchType == SearchResultDialog.TYPE_SEARCH_IN_CITY) {
                val location = parseLocation(keyword)
                if (location == null) {
                    SearchManager.search(keyword, baiduMap!!.mapStatus.target, searchListener)
                } else {
                    moveAndHandle(location)
                }
            } else {
                SearchManager.searchNeaby(keyword, selectedLoc, searchListener)
                requireView().findViewById<SearchView>(R.id.search_edit).queryHint = getString(R.string.search_in_city_hint)
                searchType = SearchResultDialog.TYPE_SEARCH_IN_CITY
            }
            // Clearing focus triggers the reset in the focus listener, and the query is then
            // emptied for the next search.
            requireView().findViewById<SearchView>(R.id.search_edit).clearFocus()
            requireView().findViewById<SearchView>(R.id.search_edit).setQuery("", false)
        }
        requireView().findViewById<AppCompatImageView>(R.id.menu_btn).setOnClickListener {
            mapActionListener?.onMenuBtnClick(activity!!)
        }

        arguments?.getParcelable<Location>(BaseMapFragment.INTENT_KEY_CURRENT_LOCATION)?.apply {
            refreshCurrentLocation(this)
        }

        val sp = view.context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE)
        // The stored mode defaults to MODE_SINGLE_POINT, matching mapMode's initial value.
        val mode = sp.getInt(PREFERENCE_MODE_SWITCHS, ModeSwitch.MODE_SINGLE_POINT)
        requireView().findViewById<ModeSwitch>(R.id.mode_switch_layout).initMode(mode)
        // A mode change clears every overlay, including the current-position marker and drawn
        // start or waypoint icons, but leaves startLoc and passby as they are.
        requireView().findViewById<ModeSwitch>(R.id.mode_switch_layout).setOnCheckChangeListener {
            mapMode = it
            baiduMap?.clear()
            handleDialog?.dismiss()
        }
    }


    override fun onPause() {
        super.onPause()
        // MapView生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
        view?.findViewById<MapView>(R.id.mapview)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        // MapView生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
        view?.findViewById<MapView>(R.id.mapview)?.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // MapView belongs to this fragment's view, so it is destroyed with it: by onDestroy the view is gone.
        view?.findViewById<MapView>(R.id.mapview)?.onDestroy()

    }

    /**
     * No Location is known here, so the click handler later derives one from the LatLng with
     * MapUtils.baidu2gps.
     */
    override fun moveAndHandle(loc: LatLng) {
        moveAndHandle(loc, null)
    }

    /**
     * Converts for display but keeps the original Location, so pick and favorite get it unchanged
     * instead of a converted round-trip.
     */
    fun moveAndHandle(loc: Location) {
        moveAndHandle(MapUtils.gps2baidu(loc), loc)
    }

    fun moveAndHandle(latLng: LatLng, location: Location?) {
        this.baiduMap?.apply {
            this.setMapStatus(MapStatusUpdateFactory.newLatLng(latLng))
        }
        selectedLoc = latLng
        showHandle(latLng, location)
    }

    fun showHandle(latLng: LatLng, location: Location?) {
        activity?.apply {
            // Tells the dialog whether a start point has been set, and binds its clicks to this
            // point and optional Location.
            handleDialog = MapHandlerDialog(this, mapMode, startLoc == null, OnMapLocationHandleViewClick(latLng, location)).show(view)
        }
        baiduMap?.apply {
            // A marker is added on each call; nothing here removes the earlier ones.
            addSingleMarker(latLng, R.drawable.marker_ic_place)
        }
        // Example: at zoom 12 the map recenters on the point at zoom 15; at zoom 17 it stays as it
        // is.
        if (this.baiduMap?.mapStatus?.zoom!! < 15) {
            // 缩放级别小于15时放大到15
            this.baiduMap?.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 15f))
        }
    }

    fun changeRoute(route: RouteLine<out RouteStep>) {
        baiduMap?.apply {
            addRoute(route)
        }
        // Records the drawn route so the confirm callback in onRoutePlanResult can send it.
        selectedRoute = route
    }

    fun showFavoriteDialog(location: Location) {
        val dialog = FavoriteDialog()
        val bundle = Bundle()
        bundle.putParcelable("intent.key.location", location)
        dialog.arguments = bundle
        dialog.show(fragmentManager, FavoriteDialog::class.java.simpleName)
    }

    /**
     * Only switches mode; the search itself runs from the search button around selectedLoc.
     * requestFocus triggers the focus listener, which shows the keyboard.
     */
    fun searchNearby(latLng: LatLng) {
        requireView().findViewById<SearchView>(R.id.search_edit).queryHint = "在附近搜索"
        searchType = SearchResultDialog.TYPE_SEARCH_NEARBY
        // 激活软键盘
        requireView().findViewById<SearchView>(R.id.search_edit).requestFocus()
    }

    /**
     * Splits on an ASCII comma, or on a full-width comma if one is present, which then takes over.
     * Example: "39.834,112.56" gives lat 39.834 and lng 112.56. Text without a comma returns null
     * with no toast. "95,10" is out of range and shows a toast. "39," fails to parse the empty
     * part and is caught the same way. Parts after the second are ignored. The result is tagged as
     * GPS, so the caller converts it through moveAndHandle(Location).
     */
    fun parseLocation(key: String): Location? {
        var latLng: List<String>? = null
        if (key.contains(",")) {
            latLng = key.split(",")
        }
        // 兼容全角逗号
        if (key.contains("，")) {
            latLng = key.split("，")
        }
        if (latLng != null) {
            try {
                val lat = latLng[0].toDouble()
                val lng = latLng[1].toDouble()
                if (lat < -90 || lat > 90 || lng > 180 || lng < -180) {
                    activity?.toast("经纬度格式错误，请仔细检查！\t参考：39.834,112.56")
                    return null
                }
                val location = Location(LocationManager.GPS_PROVIDER)
                location.latitude = lat
                location.longitude = lng
                return location
            } catch (e: Exception) {
                activity?.run {
                    toast("经纬度格式错误，请仔细检查！\t参考：39.834,112.56")
                }
                return null
            }
        }
        return null
    }

    fun refreshCurrentLocation(location: Location) {
        val latLng = MapUtils.gps2baidu(location)
        moveTo(latLng)
        // Removes the previous marker; a cleared weak reference is skipped. The list is emptied in
        // any case.
        overlayList.forEach {
            it.get()?.remove()
        }
        overlayList.clear()
        // The marker is stored only when the map exists and addRoundMarker returns an overlay.
        baiduMap?.let {
            it.addRoundMarker(latLng, "SDK_Default_Icon_Passenger.png")
        }?.let {
            overlayList.add(WeakReference<Overlay>(it))
        }
    }

    fun moveTo(location: LatLng) {
        this.baiduMap?.setMapStatus(MapStatusUpdateFactory.newLatLng(location))
    }

    fun setMenuIcon(@IdRes resId: Int, clickListener: View.OnClickListener) {
        this.menuIconId = resId
        this.menuListener = clickListener
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful favorites request is handled; its Location goes through the same path
        // as a map tap.
        if (resultCode == Activity.RESULT_OK && requestCode == MapController.REQUEST_CODE_FAVORITE) {
            if (data != null) {
                val location = data.getParcelableExtra<Location>(FavoriteFragment.INTENT_KEY_LOCATION)
                moveAndHandle(location)
            }
        }
    }

    var mapActionListener: MapActionListener? = null

    /**
     * Bound to one point; mLoc is derived on the first click when it is missing and then reused
     * for later clicks.
     */
    inner class OnMapLocationHandleViewClick(private val mLatLng: LatLng, private var mLoc: Location?) : View.OnClickListener {
        override fun onClick(v: View) {
            if (mLoc == null) {
                mLoc = MapUtils.baidu2gps(mLatLng)
            }
            when (v.id) {
            // 选点
                R.id.map_location_handle_dialog_pick -> {
                    mapActionListener?.pickPoint(mLoc!!)
                    handleDialog?.dismiss()
                }
            // 收藏点击
                R.id.map_location_handle_dialog_favorite -> {
                    /*加入收藏*/
                    showFavoriteDialog(mLoc!!)
                }
                R.id.map_location_handle_dialog_nearby -> {
                    // 附近搜索
                    searchNearby(mLatLng)
                    handleDialog?.dismiss()
                }
            // 添加经过点
                R.id.map_location_handle_dialog_add -> {
                    baiduMap?.apply { addAboveMarker(mLatLng, R.drawable.marker_ic_place) }
                    handleDialog?.dismiss()
                    // The marker is drawn first and the node is then appended, so waypoints follow
                    // click order.
                    passby.add(PlanNode.withLocation(mLatLng))
                }
            //起点
                R.id.map_location_handle_dialog_start -> {
                    // Choosing a start clears the whole map and the waypoints, so each route is
                    // drafted from scratch.
                    startLoc = mLatLng
                    baiduMap?.clear()
                    baiduMap?.apply { addStartIcon(mLatLng) }
                    handleDialog?.dismiss()
                    passby.clear()
                }
            //终点
                R.id.map_location_handle_dialog_end -> {
                    endLoc = mLatLng
                    // Needs a start point set earlier; the result returns through
                    // onRoutePlanResult, which resets startLoc, endLoc and passby.
                    SearchManager.planRoute(startLoc!!, endLoc!!, passby, mapMode, searchListener)
                    handleDialog?.dismiss()
                }
                else -> {
                }
            }
        }
    }
}
