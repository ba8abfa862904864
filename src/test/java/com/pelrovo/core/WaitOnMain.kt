package com.pelrovo.core

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Idles the main looper (where background HTTP results are posted) until cond holds or ms pass. */
fun waitOnMain(ms: Long = 5000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return true
}
