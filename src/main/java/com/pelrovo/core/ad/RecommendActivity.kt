/*
 * Shows the recommendation ads in a grid. An inline adapter reads ADManager.recommendADS for both
 * its count and each cell's icon, title and description. A tap passes the ad at that position to
 * ADManager.onAdClick. The list must already be loaded, because the activity does not fetch it.
 */
package com.pelrovo.core.ad

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.pelrovo.core.R
import com.pelrovo.core.activity.BaseActivity
import com.pelrovo.core.utils.SimpleLoadImage

class RecommendActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommend_ad)

        supportActionBar?.title = "更多推荐"
        if (intent == null) {
            finish()
            return
        }

        // The count and the cells both come from the shared list at layout time. Positions in
        // getView and in item clicks index that same list.
        val adapter = object : BaseAdapter() {

            override fun getView(position:Int, convertView: View?, parent: ViewGroup?): View {
                val view = LayoutInflater.from(this@RecommendActivity).inflate(R.layout.item_recommend_ad, null)
                val bean = ADManager.recommendADS[position]
                val imageView = view.findViewById<ImageView>(R.id.recommend_item_img)
                SimpleLoadImage.loadOnlineImage(imageView,bean.icon)
                val textView = view.findViewById<TextView>(R.id.recommend_item_title)
                textView.text=bean.title

                val textView2 = view.findViewById<TextView>(R.id.recommend_item_desc)
                textView2.text=bean.desc
                return view
            }

            // Returns the position itself rather than the bean. The click handler fetches the bean
            // from ADManager instead.
            override fun getItem(position: Int): Any {
               return position
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getCount(): Int {
                return ADManager.recommendADS.size
            }

        }
        findViewById<GridView>(R.id.recommend_activity_grid).adapter=adapter

        findViewById<GridView>(R.id.recommend_activity_grid).setOnItemClickListener { parent, view, position, id ->
            ADManager.onAdClick(ADManager.recommendADS[position])
        }

    }

}
