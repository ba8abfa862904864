/*
 * Callback that receives the refreshed recommendation list after ADManager.loadRecommendAD parses
 * it.
 */
package com.pelrovo.core.ad

import java.util.ArrayList

interface LoadADListener {

    fun onADLoad(ads: ArrayList<out BaseAdBean>?)

}
