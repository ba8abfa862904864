/*
 * Single callback that takes a LatLng selected on the map.
 */
package com.pelrovo.baidumap

import com.baidu.mapapi.model.LatLng

/**
 * @param loc 地图选中位置
 * */
interface OnLocationSelectListener {
    fun moveAndHandle(loc: LatLng)
}
