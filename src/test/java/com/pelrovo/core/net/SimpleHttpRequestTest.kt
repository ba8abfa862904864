package com.pelrovo.core.net

import com.pelrovo.core.waitOnMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SimpleHttpRequestTest {

    @Test
    fun checkedGetCallsOnErrorWhenAnswerIsNotJson() {
        val app = RuntimeEnvironment.getApplication()
        val page = "http://www.vendor.example/manage_mob_ad/page/torch.html"
        val got = ArrayList<String>()
        SimpleHttpRequest.getByCheck(app, page, "a=1", { got.add("ok") }, { got.add("error") })
        waitOnMain { got.size == 1 }
        SimpleHttpRequest.getIgnoreCheck(app, page, "a=1", { got.add(it.substringAfter("<h1>").substringBefore("<")) })
        waitOnMain { got.size == 2 }
        assertEquals(listOf("error", "手电筒"), got)
    }
}
