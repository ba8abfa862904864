/*
 * Shows a view when true, or sets it GONE to free its layout space.
 */
@file:JvmName("ModeSwitchKt")

package com.pelrovo.mapcore

import android.view.View

fun View.show(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}
