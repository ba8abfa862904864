/*
 * Tracks the app's live activities through the Application's lifecycle callbacks so they can all
 * be closed at once. init must be called once with the Application before any activity is created.
 * onActivityCreated appends a weak reference, onActivityDestroyed prunes the list, and exitApp
 * drains it, finishing the remaining activities from newest to oldest.
 */
package com.pelrovo.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class ActivityManager {
    companion object {
        var activityList = ArrayList<WeakReference<Activity>>()
        fun init(app: Application) {
            app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityDestroyed(activity: Activity) {
                    // Walks backwards so that removeAt does not shift entries still to be visited;
                    // references already cleared are dropped in the same pass.
                    var i = activityList.size-1
                    while (i >= 0) {
                        val activityRef = activityList[i]
                        if (activityRef.get() == null) {
                            activityList.removeAt(i)
                        } else if (activityRef.get() == activity) {
                            activityList.removeAt(i)
                        }
                        i--
                    }
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    activityList.add(WeakReference(activity))
                }

                override fun onActivityPaused(activity: Activity?) {

                }

                override fun onActivityResumed(activity: Activity?) {

                }

                override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {

                }

                override fun onActivityStarted(activity: Activity?) {

                }

                override fun onActivityStopped(activity: Activity?) {

                }
            })
        }

        fun exitApp(){
            while (activityList.size>0){
                // Each entry is removed before finish, so the loop always shrinks the list and
                // ends; the later destroy callback finds nothing left to remove.
                val next = activityList.removeAt(activityList.size - 1)
                next.get()?.finish()
            }
        }
    }

}
