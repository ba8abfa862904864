/*
 * Holds the activity class openWeb starts; assign a subclass to swap it.
 */
package com.pelrovo.core.utils

import com.pelrovo.core.activity.BaseWebActivity

/**
 * 默认启动器：设置默认启动Class，未设置时采用默认的
 */
object DefaultLaunchers {
    var defaultWebClass: Class<out BaseWebActivity> = BaseWebActivity::class.java
}
