/*
 * Shows search results in a full-width dialog anchored to the bottom of the screen, reading
 * everything it displays from its arguments bundle under the INTENT_KEY_ constants. An optional
 * city panel and a list of places each dismiss the dialog when tapped and pass the chosen location
 * to locationSelectListener. The list header shows the first result's city for TYPE_SEARCH_IN_CITY
 * and a fixed nearby label otherwise. onStart sizes the window to fill the screen below the
 * INTENT_KEY_TOP offset.
 */
package com.pelrovo.baidumap

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.CardView
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.baidu.mapapi.search.core.PoiInfo

// The listener defaults to null so that the framework can re-create the dialog (with no listener) after a restore.
class SearchResultDialog(var locationSelectListener: OnLocationSelectListener? = null) : DialogFragment() {

    /**
     * Both fields are filled from the arguments in onViewCreated and read again later by the
     * adapter and the click handlers.
     */
    var searchResults: ArrayList<PoiInfo>? = null
    var cityInfo: PoiInfo? = null

    companion object {
        const val INTENT_KEY_TOP = "intent.key.top"
        const val INTENT_KEY_SEARCH_TYPE = "intent.key.search.type"
        const val INTENT_KEY_SEARCH_RESULTS = "intent.key.search.results"
        const val INTENT_KEY_SEARCH_CITY = "intent.key.search.city"
        /**
         * Values stored under INTENT_KEY_SEARCH_TYPE. SearchManager passes these same constants to
         * its POI listeners.
         */
        const val TYPE_SEARCH_IN_CITY = 0
        const val TYPE_SEARCH_NEARBY = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomTransparentDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window attributes are set here, once the dialog exists, so the content spans the full
        // width and sits at the bottom edge.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window.let {
            val layoutParams = it.attributes
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            dialog.window.attributes = layoutParams
        }
        return LayoutInflater.from(activity)
                .inflate(R.layout.search_result_layout, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cityInfo = arguments?.getParcelable(INTENT_KEY_SEARCH_CITY)
        // When the arguments carry no city info, the whole city panel is hidden instead.
        cityInfo?.let {
            view.findViewById<TextView>(R.id.search_result_city_name).text = it.name
            view.findViewById<TextView>(R.id.search_result_city_goto).text = "切换到${it.name}"
            view.findViewById<CardView>(R.id.search_result_city_panel).setOnClickListener {
                dismiss()
                locationSelectListener?.moveAndHandle(cityInfo!!.location)
            }
        } ?: run { view.findViewById<CardView>(R.id.search_result_city_panel).visibility = View.GONE }

        searchResults = arguments?.getParcelableArrayList(INTENT_KEY_SEARCH_RESULTS)
        val resultAdapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return when (searchResults) {
                    null -> 0
                    else -> searchResults!!.size
                }
            }

            // Returns no item. The click handler reads searchResults by position instead.
            override fun getItem(position: Int): Any? {
                return null
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View? {
                // Inflates a new row on every call and ignores the recycled view.
                val item = LayoutInflater.from(activity)
                        .inflate(R.layout.search_result_item, null)
                searchResults?.let {
                    item!!.findViewById<TextView>(R.id.item_title).text = it[position].name
                    item.findViewById<TextView>(R.id.item_content).text = it[position].address
                }
                return item
            }

        }

        // A missing type key reads as 0, which is the value of TYPE_SEARCH_IN_CITY, while null
        // arguments fall through to the nearby label. The in-city branch reads the first result,
        // so it expects a non-empty list.
        when (arguments?.getInt(INTENT_KEY_SEARCH_TYPE)) {
            TYPE_SEARCH_IN_CITY -> view.findViewById<TextView>(R.id.search_result_list_city).text = searchResults!![0].city
            else -> view.findViewById<TextView>(R.id.search_result_list_city).text = "附近结果"
        }

        view.findViewById<ListView>(R.id.search_result_list).adapter = resultAdapter
        view.findViewById<ListView>(R.id.search_result_list).setOnItemClickListener { _, _, position, _ ->
            dismiss()
            locationSelectListener?.moveAndHandle(searchResults!![position].location)
        }
    }

    override fun onStart() {
        super.onStart()
        val top = arguments!!.getInt(INTENT_KEY_TOP)
        val res = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(res)
        // Height is the screen height minus the top offset. For example, a 1920-pixel screen with
        // top 300 gives a 1620-pixel window.
        val height = res.heightPixels - top
        dialog!!.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }
}
