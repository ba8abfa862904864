/*
 * Shows a declaration dialog with a fixed content layout. The Builder writes the message, checkbox
 * text and agreement title and URL into its bundle under the companion keys, and onViewCreated
 * reads the same keys back from arguments to fill the views. The positive button starts
 * unclickable and grey. The checkbox listener switches it between clickable blue and unclickable
 * grey on each toggle. The agreement link is hidden when no title was given; otherwise tapping it
 * opens the stored URL through openWeb on the hosting activity.
 */
package com.pelrovo.core.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.pelrovo.core.R
import com.pelrovo.core.utils.openWeb

//带勾选确认的声明对话框, 勾选后确定按钮才可点击
class StatementDialog : BaseDialog() {

    /**
     * Keys shared by the Builder, which writes them, and onViewCreated, which reads them. Renaming
     * one side only leaves that value null.
     */
    companion object {
        val STATEMENT_DIALOG_MSG = "statement.dialog.msg"
        val STATEMENT_DIALOG_CHECK_TEXT = "statement.dialog.checktext"
        val STATEMENT_AGREEMENT_TITLE = "statement.agreement.title"
        val STATEMENT_AGREEMENT_URL = "statement.agreement.url"
    }

    /**
     * Both stay null if the content view lacks these ids. The message and checkbox setup below is
     * then skipped.
     */
    var statementTv: TextView? = null
    var checkTv: CheckBox? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        statementTv = contentView?.findViewById<TextView>(R.id.statement_dialog_msg)
        checkTv = contentView?.findViewById<CheckBox>(R.id.statement_dialog_checkBox)

        if (statementTv != null) {
            // arguments!! throws if the dialog was shown without arguments, so it must be created
            // through the Builder or given a bundle.
            statementTv!!.text = arguments!!.getString(STATEMENT_DIALOG_MSG)
        }

        val tmpcheckText = arguments!!.getString(STATEMENT_DIALOG_CHECK_TEXT)
        // A null or empty checkbox text keeps whatever text the layout gives the checkbox.
        if (!TextUtils.isEmpty(tmpcheckText)) {
            if (checkTv != null) {
                checkTv!!.text = tmpcheckText
            }
        }

        // Disabled look until the box is checked. If the layout has no checkbox, nothing ever
        // re-enables the button.
        this.view!!.findViewById<TextView>(R.id.positive_btn).isClickable = false
        this.view!!.findViewById<TextView>(R.id.positive_btn)
                .setTextColor(resources.getColor(R.color.colorDarkTextDisableOrHint))

        if (checkTv != null) {
            checkTv!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Checked gives a clickable blue button; unchecked restores the same grey,
                    // unclickable state set above.
                    if (isChecked) {
                        this@StatementDialog.view!!.findViewById<TextView>(R.id.positive_btn).isClickable = true
                        this@StatementDialog.view!!.findViewById<TextView>(R.id.positive_btn)
                                .setTextColor(resources.getColor(android.R.color.holo_blue_light))
                    } else {
                        this@StatementDialog.view!!.findViewById<TextView>(R.id.positive_btn).isClickable = false
                        this@StatementDialog.view!!.findViewById<TextView>(R.id.positive_btn)
                                .setTextColor(resources.getColor(R.color.colorDarkTextDisableOrHint))
                    }
                }
            })
        }

        val aTitle = arguments!!.getString(STATEMENT_AGREEMENT_TITLE)

        // A null or empty title hides the link. The click listener is still attached below but
        // cannot be reached while the view is gone.
        if (TextUtils.isEmpty(aTitle)) {
            this.view!!.findViewById<TextView>(R.id.statement_dialog_agreement).visibility =
                    View.GONE
        } else {
            this.view!!.findViewById<TextView>(R.id.statement_dialog_agreement).text = aTitle
        }
        this.view!!.findViewById<TextView>(R.id.statement_dialog_agreement).setOnClickListener(
                object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The URL is read at click time. setAgreement stores it together with the
                        // title, so a visible link normally has a URL.
                        val aUrl = arguments!!.getString(STATEMENT_AGREEMENT_URL)
                        activity?.openWeb(aUrl)
                    }
                })
    }

    /**
     * The init block creates the dialog and fixes its layout. It calls super.setContent directly
     * because the setContent overrides below ignore every later call.
     */
    class Builder : BaseDialog.Builder() {

        init {
            dialog = StatementDialog()
            super.setContent(R.layout.statement_dialog_content)
        }

        fun setCheckBoxText(checkText: String): Builder {
            bundle.putString(STATEMENT_DIALOG_CHECK_TEXT, checkText)
            return this
        }

        fun setAgreement(title: String, url: String): Builder {
            bundle.putString(STATEMENT_AGREEMENT_TITLE, title)
            bundle.putString(STATEMENT_AGREEMENT_URL, url)
            return this
        }

        //内容布局固定, 忽略外部设置
        override fun setContent(content: View): Builder {
            return this
        }

        override fun setContent(content: Int): Builder {
            return this
        }

        /**
         * These overrides only narrow the return type to Builder, so chained calls keep access to
         * setCheckBoxText and setAgreement.
         */
        override fun setCanCancelWhenStop(canCancelWhenStop: Boolean): Builder {
            super.setCanCancelWhenStop(canCancelWhenStop)
            return this
        }

        override fun setNegativeBtn(text: String?, listener: DialogListener?): Builder {
            super.setNegativeBtn(text, listener)
            return this
        }

        override fun setPositiveBtn(text: String?, listener: DialogListener?): Builder {
            super.setPositiveBtn(text, listener)
            return this
        }

        /**
         * Unlike the other setters, this does not call super. It stores the message under
         * STATEMENT_DIALOG_MSG, which onViewCreated puts into statement_dialog_msg.
         */
        override fun setMsg(msg: String?): Builder {
            bundle.putString(STATEMENT_DIALOG_MSG, msg)
            return this
        }

        override fun setTitle(title: String?): Builder {
            super.setTitle(title)
            return this
        }

    }

}
