/*
 * Recommendation ad that adds an icon and a description to the base fields and marks its source as
 * recommend.
 */
package com.pelrovo.core.ad

import org.json.JSONObject

class RecommendADBean(jsonStr:String):BaseAdBean(jsonStr){

    var icon:String
    var desc:String

    init {
        val json=JSONObject(jsonStr)
        icon=json.optString("icon")
        desc=json.optString("desc")
        from= BaseAdBean.FROM_RECOMMEND
    }
}
