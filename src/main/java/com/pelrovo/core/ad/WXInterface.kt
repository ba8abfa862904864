/*
 * Bridge for mini-program ads. ADManager calls init once, and calls openMiniProgram for
 * mini-program clicks.
 */
package com.pelrovo.core.ad

import android.content.Context

abstract class WXInterface(var wxAppId: String) {

    abstract fun init(context: Context)

    abstract fun openMiniProgram(adBean: BaseAdBean)

}
