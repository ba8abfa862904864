/*
 * Checks that refreshVipDate calls back only when the server holds a non-empty paid-until date,
 * while checkVip reports VIP state. Before any payment, the VIP answer plus a further 500 ms show
 * that the date callback never ran. The test then stores 2000-01-01 through the setpaid page.
 * After that both callbacks run, and VIP stays false.
 */
package com.pelrovo.core.profile

import android.support.v4.app.FragmentActivity
import com.pelrovo.core.utils.SysUtils
import com.pelrovo.core.waitOnMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ProfileManagerTest {

    @Test
    fun refreshVipDateFiresOnlyOnNonEmptyDate() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dates = ArrayList<String>()
        val vip = ArrayList<Boolean>()
        activity.refreshVipDate { dates.add(it) }
        activity.checkVip { vip.add(it) }
        waitOnMain { vip.size == 1 }
        // The condition never holds, so this only idles the looper for 500 ms to give a late date
        // callback time to arrive.
        waitOnMain(500) { false }
        assertEquals(listOf<String>(), dates)
        // The test's own call: an expired paid-until date is not empty, but not VIP either.
        URL("http://custom.vendor.example/vip/setpaid?uuid=${SysUtils.getUUID(activity)}&date=2000-01-01").readText()
        activity.refreshVipDate { dates.add(it) }
        activity.checkVip { vip.add(it) }
        waitOnMain { vip.size == 2 && dates.size == 1 }
        assertEquals(listOf("2000-01-01"), dates)
        assertEquals(listOf(false, false), vip)
    }
}
