/*
 * Holds process-wide ad state. init stores the application, the mini-program bridge and the
 * recommendation endpoint, loadRecommendAD fills the shared recommendADS list from that endpoint,
 * and onAdClick dispatches a clicked ad by its action type. RecommendActivity reads recommendADS
 * directly and sends grid taps back into onAdClick, so init must run before loading or clicking.
 */
package com.pelrovo.core.ad

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.pelrovo.core.net.SimpleHttpRequest
import org.json.JSONObject
import java.util.ArrayList

/**
 * 负责广告管理
 */
object ADManager {
    var context: Application? = null
    var wxImp: WXInterface? = null
    var recommendAdUrl = ""

    var adClickListener: ADClickListener? = null

    /**
     * Shared with RecommendActivity, whose adapter indexes into it by grid position.
     */
    var recommendADS = ArrayList<RecommendADBean>()

    fun init(
            context: Application,
            recommendAdUrl: String,
            wxInterface: WXInterface?
    ) {
        this.context = context
        this.wxImp = wxInterface
        // The bridge is initialised here with the application context, before any openMiniProgram
        // call can reach it.
        wxImp?.init(context)


        this.recommendAdUrl = recommendAdUrl

    }

    fun loadRecommendAD(listener: LoadADListener?) {
        // With no URL configured, nothing is requested and the listener is never called.
        if (TextUtils.isEmpty(recommendAdUrl)) return
        SimpleHttpRequest.get(recommendAdUrl + "?pkgname=${context?.packageName}", {
            try {
                val array = JSONObject(it).optJSONArray("recommends")
                // Cleared before refilling, so repeated loads replace entries rather than append
                // them.
                recommendADS.clear()
                if (array != null && array.length() > 0) {
                    for (i in 0 until array.length()) {
                        recommendADS.add(
                                RecommendADBean(array.optJSONObject(i).toString())
                        )
                    }

                }
                listener?.onADLoad(recommendADS)
            } catch (e: Exception) {
            }
        })
    }

    fun onAdClick(adBean: BaseAdBean){
        when (adBean.actionType) {
            BaseAdBean.TYPE_MINI_PROGRAM -> {
                wxImp?.openMiniProgram(adBean)
            }
            BaseAdBean.TYPE_APP -> {
            }
            BaseAdBean.TYPE_WEB -> {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(adBean.webUrl)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context?.startActivity(intent)
            }
        }
        adClickListener?.onClick(adBean)
    }

    fun gotoRecommendActivity(context: Context) {
        context.startActivity(
                Intent(context, RecommendActivity::class.java)
        )

    }




}
