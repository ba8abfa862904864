/*
 * Contract for a service, named by SERVICE_NAME, that hands back a helper of the caller's chosen
 * type for an activity.
 */
package com.pelrovo.core.service

import com.pelrovo.core.activity.BaseActivity
import com.pelrovo.core.activity.BaseActivityHelper

interface ActivityHelperService {
    companion object {
        const val SERVICE_NAME = "ActivityHelperService"
    }

    fun <T : BaseActivityHelper> getActivityHelper(activity: BaseActivity): T
}
