/*
 * Lists offline map cities in a two-level expandable list and lets the user start downloads for
 * single cities. The fragment creates one MKOfflineMap, registers itself as its listener and
 * copies the offline city list once. The inner adapter treats top-level records as groups and
 * their childCities as children. Each row is inflated fresh and asks the offline map for the
 * city's update record to choose a status label or a download button. Download clicks call start
 * on that same offline map, and its state callbacks call notifyDataSetChanged so rows are rebuilt
 * with the new status.
 */
package com.pelrovo.mapcore

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.baidu.mapapi.map.offline.MKOLSearchRecord
import com.baidu.mapapi.map.offline.MKOLUpdateElement
import com.baidu.mapapi.map.offline.MKOfflineMap
import com.baidu.mapapi.map.offline.MKOfflineMapListener
import com.pelrovo.baidumap.R

class OfflineMapFragment : Fragment(), MKOfflineMapListener {
    /**
     * Initialised before the init block, because Kotlin runs property initialisers and init blocks
     * in declaration order; the init block, every row and the click listener all share this one
     * instance.
     */
    var mkOfflineMap=MKOfflineMap()
    var cityList:List<MKOLSearchRecord>
    var offlineMapAdapter:OfflineMapAdapter

    /**
     * Runs at construction, before the fragment has an activity; cityList is fetched only here, so
     * later status changes reach the rows through getUpdateInfo calls, not through this list.
     */
    init {
        mkOfflineMap.init(this)
        cityList=mkOfflineMap.offlineCityList
        offlineMapAdapter=OfflineMapAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(activity).inflate(R.layout.offline_map_fragment,null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getView()!!.findViewById<ExpandableListView>(R.id.offline_map_list).setAdapter(offlineMapAdapter)
        // getView() is non-null here because onCreateView returned the inflated layout.
        getView()!!.findViewById<AppCompatImageView>(R.id.back_btn).setColorFilter(activity!!.resources.getColor(android.R.color.primary_text_light))
        // The back button finishes the whole host activity rather than leaving only this fragment.
        getView()!!.findViewById<AppCompatImageView>(R.id.back_btn).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                activity?.finish()
            }

        })
    }

    inner class OfflineMapAdapter : BaseExpandableListAdapter() {

        override fun getGroup(groupPosition: Int): Any {
            return cityList[groupPosition];
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            if (cityList[groupPosition].childCities != null)
                return cityList[groupPosition].childCities[childPosition]
            else
                return null
        }

        override fun getGroupId(groupPosition: Int): Long {
            return cityList[groupPosition].cityID.toLong();
        }

        /**
         * A group without childCities gets child id 0, in line with getChild returning null and
         * getChildrenCount returning 0.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            if (cityList[groupPosition].childCities != null)
                return cityList[groupPosition].childCities[childPosition].cityID.toLong()
            else
                return 0
        }

        override fun hasStableIds(): Boolean {
            return false;
        }

        /**
         * convertView is ignored, so a new row is inflated on every call; the arrow appears only
         * for groups with children, for example a record with 3 childCities shows indicator_down
         * while collapsed.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
            var view = initItemView(cityList[groupPosition])
            val mIndicator = view.findViewById<ImageView>(R.id.offline_map_item_indicator)
            if (getChildrenCount(groupPosition) > 0) {
                mIndicator.setVisibility(View.VISIBLE);
                if (isExpanded) {
                    mIndicator.setImageResource(R.drawable.indicator_up);
                } else {
                    mIndicator.setImageResource(R.drawable.indicator_down);
                }
            } else {
                mIndicator.setVisibility(View.GONE);
            }
            return view;
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true;
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            if (cityList[groupPosition].childCities != null)
                return cityList[groupPosition].childCities.size
            else
                return 0
        }

        /**
         * childCities is read without a null check; the list asks for a child only when
         * getChildrenCount returned more than 0, and that needs a non-null list.
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
            var city = cityList[groupPosition].childCities[childPosition]
            var view = initItemView(city)
            view.setBackgroundColor(Color.parseColor("#FFEEEEEE"));
            view.findViewById<LinearLayout>(R.id.child_front).setVisibility(View.VISIBLE);
            return view
        }

        override fun getGroupCount(): Int {
            return cityList.size;
        }

        /**
         * Forcing a data change makes getGroupView run again, so the arrow switches between
         * indicator_up and indicator_down; onGroupExpanded does the same.
         */
        override fun onGroupCollapsed(groupPosition: Int) {
            super.onGroupCollapsed(groupPosition)
            notifyDataSetChanged()
        }

        override fun onGroupExpanded(groupPosition: Int) {
            super.onGroupExpanded(groupPosition)
            notifyDataSetChanged()
        }

        protected fun initItemView(searchRecord: MKOLSearchRecord): View {
            val mInflater=LayoutInflater.from(this@OfflineMapFragment.activity)
            val view = mInflater.inflate(R.layout.offline_map_item, null);

            val cityName=view.findViewById<TextView>(R.id.city_name)
            cityName.setText(searchRecord.cityName);
            val downloadBtn = view.findViewById<ImageView>(R.id.download_b);
            val state = view.findViewById<TextView>(R.id.offline_map_item_download_state);

            // Records with children act as headers with no status text and no download button, so
            // downloads start only from leaf records.
            if (searchRecord.childCities != null && searchRecord.childCities.size > 0) {
                state.setVisibility(View.GONE);
                downloadBtn.setVisibility(View.GONE);
            } else {
                // A null record means the offline map has no entry for this city yet, so the
                // download button is shown; a record whose status matches none of the checked
                // values leaves both views as the layout defines them.
                var updateInfo = mkOfflineMap.getUpdateInfo(searchRecord.cityID);

                if (updateInfo != null) {
                    // status 10 counts as downloaded as well
                    if (updateInfo.status == MKOLUpdateElement.FINISHED ||
                            updateInfo.status == 10) {
                        state.setVisibility(View.VISIBLE);
                        state.setText("已下载");
                        downloadBtn.setVisibility(View.GONE);
                    } else if (updateInfo.status == MKOLUpdateElement.DOWNLOADING) {
                        state.setVisibility(View.VISIBLE);
                        state.setText("下载中");
                        downloadBtn.setVisibility(View.GONE);
                    }
                    else if(updateInfo.status == MKOLUpdateElement.WAITING) {
                        state.setVisibility(View.VISIBLE);
                        state.setText("等待下载");
                        downloadBtn.setVisibility(View.GONE);
                    }
                } else {
                    state.setVisibility(View.GONE);
                    downloadBtn.setVisibility(View.VISIBLE);
                    downloadBtn.setOnClickListener(ItemClickListener(searchRecord));
                }
            }
            return view;
        }
    }

    /**
     * start only asks the offline map to begin the download; the row shows its status text later,
     * when onGetOfflineMapState refreshes the adapter.
     */
    inner class ItemClickListener(private val searchRecord: MKOLSearchRecord):View.OnClickListener{
        override fun onClick(view: View) {
            mkOfflineMap.start(searchRecord.cityID)
        }

    }

    /**
     * For TYPE_DOWNLOAD_UPDATE the state argument is passed as a city ID to getUpdateInfo. Each
     * handled status, 10 included, ends in the same full refresh, which makes initItemView read
     * the status again for the visible rows; other callback types are ignored.
     */
    override fun onGetOfflineMapState(type: Int, state: Int) {
        when (type) {
            MKOfflineMap.TYPE_DOWNLOAD_UPDATE -> {
                var update = mkOfflineMap.getUpdateInfo(state);
                if (update.status == MKOLUpdateElement.FINISHED) {
                    offlineMapAdapter.notifyDataSetChanged()
                }else if(update.status == MKOLUpdateElement.DOWNLOADING || update.status == 10){
                    offlineMapAdapter.notifyDataSetChanged()
                }else if(update.status == MKOLUpdateElement.WAITING){
                    offlineMapAdapter.notifyDataSetChanged()
                }
            }
        }
    }


}
