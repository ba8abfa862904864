/*
 * Parses the common ad fields from a JSON string; subclasses read their own fields from the same
 * string.
 */
package com.pelrovo.core.ad

import org.json.JSONException
import org.json.JSONObject

open class BaseAdBean(jsonStr: String) {
    companion object {
        /**
         * 网页跳转
         */
        val TYPE_WEB=1

        val TYPE_APP=2

        /**
         * 小程序
         */
        val TYPE_MINI_PROGRAM=3


        val FROM_RECOMMEND=1

    }



    var from=FROM_RECOMMEND

    var title: String

    var actionType: Int

    var webUrl: String

    var miniProgramId: String

    var miniProgramPath: String

    var miniProgramType: Int

    init {
        // Malformed JSON falls back to an empty object, so strings become empty and ints 0. An
        // actionType of 0 matches no branch in ADManager.onAdClick, so only the click listener
        // fires.
        var json=try {
            JSONObject(jsonStr)
        }catch (e:JSONException){
            JSONObject()
        }
        title=json.optString("title")
        actionType=json.optInt("actionType")
        webUrl=json.optString("webUrl")
        miniProgramId=json.optString("miniProgramId")
        miniProgramPath=json.optString("miniProgramPath")
        miniProgramType=json.optInt("miniProgramType")
    }

}
