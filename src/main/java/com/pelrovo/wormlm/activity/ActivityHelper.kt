/*
 * Adds shared steps to the lifecycle of the wrapped activity. It runs a check on creation and
 * reports analytics sessions on resume and pause. Start, stop and destroy do nothing.
 */
package com.pelrovo.wormlm.activity

import com.pelrovo.core.activity.BaseActivity
import com.pelrovo.core.activity.BaseActivityHelper
import com.pelrovo.core.utils.SecUtils
import com.umeng.analytics.MobclickAgent

class ActivityHelper(var activity: BaseActivity) : BaseActivityHelper {

    override fun onCreate() {
        SecUtils.check(activity)
    }

    override fun onResume() {
        // This call and the one in onPause must stay paired, so that each visible period of the
        // activity is reported.
        MobclickAgent.onResume(activity)
    }

    override fun onPause() {
        MobclickAgent.onPause(activity)
    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    override fun onDestroy() {

    }
}
