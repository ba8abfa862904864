/*
 * Pairs an activity and its requested permissions with a listener called once all are granted.
 */
package com.pelrovo.core.permission

import android.app.Activity

class PermissionTask(var activity: Activity, var permissionList: Array<String>, var listener: PermissionListener) {
    interface PermissionListener {
        fun onGranted()
    }
}
