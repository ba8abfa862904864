package com.pelrovo.core.profile

import android.location.Location
import android.support.v4.app.FragmentActivity
import android.text.TextUtils

/**
 * onVip runs only when the request reports success; failures are dropped.
 */
fun FragmentActivity.runWithVip(onVip: () -> Unit) = ProfileManager.requestVip(this) { isSuccess, _ -> if (isSuccess) onVip() }

/**
 * Fires whenever a non-empty date comes back, whether or not the request succeeded.
 */
fun FragmentActivity.refreshVipDate(onDate: (String) -> Unit) = ProfileManager.requestVip(this) { _, vipDate -> if (!TextUtils.isEmpty(vipDate)) onDate(vipDate) }

/**
 * Always calls back, passing the success flag through.
 */
fun FragmentActivity.checkVip(onVip: (Boolean) -> Unit) = ProfileManager.requestVip(this) { isSuccess, _ -> onVip(isSuccess) }

/**
 * Callback runs only on success.
 */
fun FragmentActivity.parseLoc(loc: Location, callback: (longitude: Long, latitude: Long) -> Unit) = ProfileManager.parseLoc(this, loc) { isSuccess, longitude, latitude -> if (isSuccess) callback(longitude, latitude) }
