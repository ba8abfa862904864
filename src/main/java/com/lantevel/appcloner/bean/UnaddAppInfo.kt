package com.lantevel.appcloner.bean

import android.graphics.drawable.Drawable

import java.io.Serializable

/**
 * @diclaration 未克隆的app信息
 */
class UnaddAppInfo(
        var appName: String,
        var pkgName: String,
        var versionCode: Int,
        var versionName: String?,
        var icon: Drawable,
        var path: String,
        var size: Long)
    : Serializable
