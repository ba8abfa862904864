/*
 * Exercises SimpleHttpRequest's get, getByCheck and getIgnoreCheck against a host whose pages
 * answer with JSON or HTML. Answers arrive through the main looper, so awaitAnswers idles that
 * looper every 20 ms until n answers have come in or 10 s pass. Success and error callbacks write
 * into the one list answers. The order of its entries shows which callback ran for each call.
 */
package com.pelrovo.core.net

import android.os.Looper
import android.util.Log
import com.pelrovo.core.utils.SysUtils
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SimpleHttpRequestTest {

    private val host = "http://custom.vendor.example/"
    private val app = RuntimeEnvironment.getApplication()
    private val answers = ArrayList<String>()
    /**
     * Shared success callback; the error callbacks add the word error to the same list.
     */
    private val add: (String) -> Unit = { answers.add(it) }

    private fun awaitAnswers(n: Int) {
        val end = System.currentTimeMillis() + 10000
        while (answers.size < n && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Asserting the exact count also catches an extra callback that arrived before the
        // deadline.
        assertEquals(n, answers.size)
    }

    @Test
    fun getJoinsParamsAfterSlashOrQuestionMark() {
        SimpleHttpRequest.get(host + "vip/query/", "uuid=u1", add)
        awaitAnswers(1)
        SimpleHttpRequest.get(host + "vip/query?", "uuid=u2", add)
        awaitAnswers(2)
        assertEquals(listOf("u1", "u2"), answers.map { JSONObject(it).getString("uuid") })
    }

    @Test
    fun getByCheckAddsDeviceIdsAndChecksTheAnswer() {
        SimpleHttpRequest.getByCheck(app, host + "vip/query", "appname=wormlm", add)
        awaitAnswers(1)
        // getByCheck adds the device UUID to the query, and the answer carries the same value
        // back.
        assertEquals(SysUtils.getUUID(app), JSONObject(answers[0]).getString("uuid"))
        // the pay page is not JSON: refused with the check, handed on without it
        SimpleHttpRequest.getByCheck(app, host + "vip/pay", "appname=wormlm", add, { answers.add("error") })
        awaitAnswers(2)
        SimpleHttpRequest.getIgnoreCheck(app, host + "vip/pay", "appname=wormlm", add)
        awaitAnswers(3)
        assertEquals("error", answers[1])
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("http check res fail").single().type)
        assertTrue(answers[2], answers[2].contains("<title>"))
    }

    @Test
    fun failedRequestsCallOnError() {
        val error = { answers.add("error"); Unit }
        SimpleHttpRequest.get(host + "no/such/page", "a=1", add, error) // an error status
        awaitAnswers(1)
        // Port 0 picks a free port and use closes the socket at once, so nothing is listening
        // there when the request is made.
        val closed = ServerSocket(0).use { it.localPort }
        SimpleHttpRequest.getByCheck(app, "http://localhost:$closed/vip/query", "appname=wormlm", add, error)
        awaitAnswers(2)
        assertEquals(listOf("error", "error"), answers)
    }
}
