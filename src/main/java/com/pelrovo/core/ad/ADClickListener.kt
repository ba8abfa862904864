/*
 * Callback that ADManager.onAdClick invokes with every clicked ad, after its own handling.
 */
package com.pelrovo.core.ad

interface ADClickListener {

    fun onClick(adBean:BaseAdBean)

}
