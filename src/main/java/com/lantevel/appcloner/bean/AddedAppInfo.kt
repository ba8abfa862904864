package com.lantevel.appcloner.bean

import android.graphics.drawable.Drawable

import java.io.Serializable

/**
 * @diclaration 已克隆的app信息
 */
class AddedAppInfo(
        var appName: String,
        var pkgName: String,
        var icon: Drawable,
        var userId: Int)
    : Serializable
