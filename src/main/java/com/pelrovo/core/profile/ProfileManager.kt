package com.pelrovo.core.profile

import android.app.Activity
import android.location.Location
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import com.pelrovo.core.net.SimpleHttpRequest
import com.pelrovo.core.utils.SysUtils
import com.pelrovo.core.utils.openWeb
import org.json.JSONObject
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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

/**
 * The device's VIP state on the vendor's server (host, set by init). A device is VIP only while
 * the server reports a paid-until date (yyyy-MM-dd) that is today or later.
 */
object ProfileManager {
    private var appName = ""
    private var host = ""
    private var vipDate = ""

    fun init(appName: String, host: String) {
        this.appName = appName
        this.host = host
    }

    /**
     * The paid-until date of the last answer, "" before one or while unpaid.
     */
    fun getVipDate() = vipDate

    /**
     * Asks the server for this device's VIP date and keeps it; callback gets whether the device is
     * VIP now and the date. An answer that is not well formed gives (false, "").
     */
    fun requestVip(activity: Activity, callback: (isSuccess: Boolean, vipDate: String) -> Unit) {
        SimpleHttpRequest.getByCheck(activity, host + "vip/query", "appname=" + encode(appName), {
            val json = JSONObject(it)
            if (json.optInt("code", -1) == 0) {
                vipDate = json.optString("vipDate")
                callback(isPaidUntil(vipDate), vipDate)
            } else {
                callback(false, "")
            }
        }, { callback(false, "") })
    }

    /**
     * Opens the server's pay page for this device in the app's web page.
     */
    fun goPay(activity: Activity) {
        activity.openWeb(host + "vip/pay?appname=" + encode(appName) + "&uuid=" + encode(SysUtils.getUUID(activity)))
    }

    /**
     * Asks the server to parse loc; it answers only for VIP devices, with longitude and latitude in
     * millionths of a degree. Any other answer gives (false, 0, 0).
     */
    fun parseLoc(activity: Activity, loc: Location, callback: (isSuccess: Boolean, longitude: Long, latitude: Long) -> Unit) {
        val params = "appname=" + encode(appName) + "&longitude=" + loc.longitude + "&latitude=" + loc.latitude
        SimpleHttpRequest.getByCheck(activity, host + "vip/parseloc", params, {
            val json = JSONObject(it)
            if (json.optInt("code", -1) == 0 && json.has("longitude") && json.has("latitude")) {
                callback(true, json.optLong("longitude"), json.optLong("latitude"))
            } else {
                callback(false, 0, 0)
            }
        }, { callback(false, 0, 0) })
    }

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun isPaidUntil(date: String): Boolean {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        val end = try {
            format.parse(date)
        } catch (e: ParseException) {
            null
        } ?: return false
        return !end.before(format.parse(format.format(Date())))
    }
}
