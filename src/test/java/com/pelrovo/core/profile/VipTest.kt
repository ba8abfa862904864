/*
 * Checks that runWithVip runs its block only for a paid user. await idles the main looper every 20
 * ms until the condition holds or 10 s pass, then asserts the condition. The first call counts as
 * answered once the JSON reply shows up in the SimpleHttpRequest log, so debug logging must be on.
 * After a far-off paid-until date is stored through setpaid, the same call runs the block.
 */
package com.pelrovo.core.profile

import android.os.Looper
import com.pelrovo.core.activity.BaseActivity
import com.pelrovo.core.log.Logger
import com.pelrovo.core.utils.SysUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class VipTest {

    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!what() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(what())
    }

    @Test
    fun vipCallsStayShutUntilPaid() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        var ran = false
        var vip: Boolean? = null
        // the answer is logged on the main thread just before the callback runs
        Logger.setIsdebug(true)
        activity.runWithVip { ran = true }
        // Waits on the log rather than on ran, because an unpaid answer never sets ran.
        await { ShadowLog.getLogsForTag("SimpleHttpRequest").any { it.msg.startsWith("{") } }
        assertFalse(ran)
        activity.checkVip { vip = it }
        await { vip != null }
        assertEquals(false, vip)

        URL("http://custom.vendor.example/vip/setpaid?uuid=" + SysUtils.getUUID(activity) + "&date=2999-12-31").readText()
        activity.runWithVip { ran = true }
        await { ran }
    }
}
