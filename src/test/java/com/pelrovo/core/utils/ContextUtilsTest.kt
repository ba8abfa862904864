/*
 * Checks the context extension helpers on a BaseActivity: starting screens with and without a
 * result, and finishing with a result. It also covers opening a browser or the web screen, and the
 * delayed UI call on AnkoAsyncContext. Started intents are read back in order from the activity's
 * shadow, one per call.
 */
package com.pelrovo.core.utils

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.pelrovo.core.activity.BaseActivity
import com.pelrovo.core.activity.BaseWebActivity
import org.jetbrains.anko.AnkoAsyncContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ContextUtilsTest {

    /**
     * A concrete subclass, so the test can tell which web class openWeb used.
     */
    class Web : BaseWebActivity()

    private val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    private val shadow = shadowOf(activity)

    @Test
    fun startsForResultAndFinishesWithResult() {
        activity.start(Web::class.java)
        assertEquals(Web::class.java.name, shadow.nextStartedActivity.component!!.className)
        activity.startForResult(Web::class.java, 7)
        assertEquals(7, shadow.nextStartedActivityForResult.requestCode)
        activity.finishWithResult(Intent().putExtra("k", "v"))
        assertEquals(Activity.RESULT_OK to "v", shadow.resultCode to shadow.resultIntent.getStringExtra("k"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensBrowserAndWebPage() {
        activity.openBrowser("http://www.vendor.example/a")
        val browser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://www.vendor.example/a", browser.action to browser.dataString)
        // defaultWebClass is global, so it is set back to BaseWebActivity straight after the call
        // and later tests see the usual value.
        DefaultLaunchers.defaultWebClass = Web::class.java
        activity.openWeb("http://www.vendor.example/b")
        DefaultLaunchers.defaultWebClass = BaseWebActivity::class.java
        val web = shadow.nextStartedActivity
        assertEquals(Web::class.java.name, web.component!!.className)
        assertEquals("http://www.vendor.example/b", web.getStringExtra(BaseWebActivity.INTENT_KEY_URL))
    }

    @Test
    fun uiThreadDelayRunsLaterUnlessTheTargetIsGone() {
        val seen = ArrayList<String>()
        // With a live referent the call returns true and later passes x to the block.
        assertTrue(AnkoAsyncContext(WeakReference("x")).uiThreadDelay(500) { seen.add(it) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(seen.isEmpty())
        // 400 ms falls short of the 500 ms delay; the further 200 ms passes it, so the block runs
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("x"), seen)
        // An empty reference gives false even with a 0 ms delay.
        assertFalse(AnkoAsyncContext(WeakReference<String>(null)).uiThreadDelay(0) { seen.add(it) })
    }
}
