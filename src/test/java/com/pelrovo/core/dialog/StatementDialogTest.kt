/*
 * Shows StatementDialog through its Builder in a FragmentActivity and inspects the dialog's view.
 * show sets the message and a positive button with no handler, shows the dialog, then idles the
 * main looper so view is non-null. The tests check three things. The check box toggles whether the
 * positive button is clickable. The agreement link opens BaseWebActivity with its URL. The
 * agreement is hidden when no title is given.
 */
package com.pelrovo.core.dialog

import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.pelrovo.core.R
import com.pelrovo.core.activity.BaseWebActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatementDialogTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    private fun show(builder: StatementDialog.Builder): View {
        val dialog = builder.setMsg("声明内容").setPositiveBtn("同意", null).create()
        dialog.show(activity)
        // Showing a dialog fragment only queues the transaction; without idling, dialog.view would
        // still be null.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog.view!!
    }

    @Test
    fun checkBoxGatesPositiveAndLinkOpensAgreement() {
        val view = show(StatementDialog.Builder().setCheckBoxText("我已阅读").setAgreement("用户协议", "http://www.vendor.example/a"))
        val positive = view.findViewById<TextView>(R.id.positive_btn)!!
        val check = view.findViewById<CheckBox>(R.id.statement_dialog_checkBox)!!
        assertEquals("声明内容", view.findViewById<TextView>(R.id.statement_dialog_msg)!!.text.toString())
        assertEquals("我已阅读", check.text.toString())
        // With a check box present the button starts unclickable and then follows each toggle of
        // the box.
        assertFalse(positive.isClickable)
        check.performClick()
        assertTrue(positive.isClickable)
        check.performClick()
        assertFalse(positive.isClickable)

        view.findViewById<TextView>(R.id.statement_dialog_agreement)!!.performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(BaseWebActivity::class.java.name, web.component!!.className)
        assertEquals("http://www.vendor.example/a", web.getStringExtra(BaseWebActivity.INTENT_KEY_URL))
    }

    @Test
    fun agreementHiddenWithoutTitle() {
        val view = show(StatementDialog.Builder())
        assertEquals(View.GONE, view.findViewById<View>(R.id.statement_dialog_agreement)!!.visibility)
    }
}
