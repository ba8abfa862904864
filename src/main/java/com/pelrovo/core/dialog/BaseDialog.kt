/*
 * Builds a generic confirmation dialog fragment with an optional title, message, custom content
 * view and up to two buttons. Builder stores the texts, the content layout id and the stop-dismiss
 * flag in an arguments Bundle. The content View and button listeners go straight onto fields of
 * the one instance it creates. onViewCreated reads those arguments to fill in the inflated layout,
 * wires both buttons to the listeners and puts the content view into the container. onStop handles
 * the optional dismiss-on-stop, and onDismiss notifies the dismiss listener.
 */
package com.pelrovo.core.dialog

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.pelrovo.core.R
import com.pelrovo.core.utils.requireView
import android.content.DialogInterface

open class BaseDialog : DialogFragment() {

    companion object {
        /**
         * Type codes passed to DialogListener.onClick so that one listener can tell which button
         * fired.
         */
        val BTN_NEGATIVE = 1
        val BTN_POSITIVE = 2

        val BASE_DIALOG_TITLE = "base.dialog.title"
        val BASE_DIALOG_MSG = "base.dialog.msg"
        val BASE_DIALOG_CONTENT = "base.dialog.content"
        val BASE_DIALOG_NEGATIVE = "base.dialog.negative"
        val BASE_DIALOG_POSITIVE = "base.dialog.positive"
        val BASE_DIALOG_CANCEL_WHEN_STOP = "base.dialog.cancel_when_stop"
    }

    /**
     * Custom view placed into the container in onViewCreated. It is replaced there by an inflated
     * layout when the arguments hold a content layout id.
     */
    var contentView: View? = null

    var negativeListener: DialogListener? = null

    var positiveListener: DialogListener? = null

    /**
     * Called from onDismiss; Builder has no setter for it, so it must be set on the dialog itself.
     */
    var dismissListener: DismissListener? = null


    interface DialogListener {
        fun onClick(view: View, dialog: DialogFragment, type: Int)
    }

    interface DismissListener {
        fun onDismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme while removing the window title, so only the
        // layout's own title view shows.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.base_dailog_layout, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.window.setBackgroundDrawable(ColorDrawable(resources.getColor(android.R.color.white)))
        arguments?.apply {
            val title = getString(BASE_DIALOG_TITLE)
            val msg = getString(BASE_DIALOG_MSG)
            val negative = getString(BASE_DIALOG_NEGATIVE)
            val positive = getString(BASE_DIALOG_POSITIVE)
            // -1 means no content layout; any other value is treated as a layout resource id.
            val content = getInt(BASE_DIALOG_CONTENT, -1)
            if (content != -1) {
                // This overwrites a view given through setContent(View): if both were set, the
                // inflated layout wins.
                contentView = LayoutInflater.from(activity).inflate(content, null)
            }
            if (!TextUtils.isEmpty(title)) {
                requireView().findViewById<TextView>(R.id.dialog_title).text = title
            }
            if (!TextUtils.isEmpty(msg)) {
                requireView().findViewById<TextView>(R.id.dialog_msg).text = msg
            }
            // When at least one label is given, both buttons are first hidden so only the labelled
            // ones reappear below. With no labels, both keep the layout's default visibility and
            // text. Example: only a positive label leaves the negative button gone.
            if (!TextUtils.isEmpty(negative) || !TextUtils.isEmpty(positive)) {
                requireView().findViewById<TextView>(R.id.negative_btn).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.positive_btn).visibility = View.GONE
            }
            if (!TextUtils.isEmpty(negative)) {
                requireView().findViewById<TextView>(R.id.negative_btn).text = negative
                requireView().findViewById<TextView>(R.id.negative_btn).visibility = View.VISIBLE
            }
            if (!TextUtils.isEmpty(positive)) {
                requireView().findViewById<TextView>(R.id.positive_btn).text = positive
                requireView().findViewById<TextView>(R.id.positive_btn).visibility = View.VISIBLE
            }
            requireView().findViewById<TextView>(R.id.negative_btn).setOnClickListener {
                negativeListener?.onClick(requireView().findViewById<TextView>(R.id.negative_btn), this@BaseDialog, BTN_NEGATIVE)
                // Without a negative listener the button just closes the dialog; with one, closing
                // is left to the listener. Allowing state loss avoids a crash if the click arrives
                // after state was saved.
                if(negativeListener == null){
                    dismissAllowingStateLoss()
                }
            }
            // Unlike the negative button there is no fallback dismiss here, so without a listener
            // the click does nothing.
            requireView().findViewById<TextView>(R.id.positive_btn).setOnClickListener {
                positiveListener?.onClick(requireView().findViewById<TextView>(R.id.positive_btn), this@BaseDialog, BTN_POSITIVE)
            }
        }
        contentView?.apply {
            // Android refuses to add a view that still has a parent, which happens when the same
            // content view is reused after the dialog's view is recreated, so the old parent is
            // emptied first.
            if (this.parent != null) {
                (this.parent as ViewGroup).removeAllViews()
            }
            // Clearing the container first keeps exactly one content view in it even if
            // onViewCreated runs again.
            requireView().findViewById<FrameLayout>(R.id.container).removeAllViews()
            requireView().findViewById<FrameLayout>(R.id.container).addView(contentView)
        }
    }

    override fun onStop() {
        super.onStop()
        arguments?.apply {
            // Dismisses when the host stops only if the flag was set; state loss is allowed
            // because onStop can come after the instance state is saved.
            if (getBoolean(BASE_DIALOG_CANCEL_WHEN_STOP, false)) {
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss()
    }

    /**
     * Shows with no fragment tag, so the instance cannot be found by tag later.
     */
    fun show(activity: FragmentActivity) {

        show(activity.supportFragmentManager, null)
    }

    // The superclass is deliberately not called, so no dialog state is saved.
    override fun onSaveInstanceState(outState: Bundle) {
    }

    /**
     * Each Builder owns one dialog instance created up front, and create() returns that same
     * instance every time with the latest bundle and fields.
     */
    open class Builder {

        var bundle = Bundle()
        var dialog = BaseDialog()
        var contentView: View? = null

        var negativeListener: DialogListener? = null
        var positiveListener: DialogListener? = null

        open fun setTitle(title: String?): Builder {
            bundle.putString(BASE_DIALOG_TITLE, title)
            return this
        }

        open fun setMsg(msg: String?): Builder {
            bundle.putString(BASE_DIALOG_MSG, msg)
            return this
        }

        open fun setContent(content: Int): Builder {
            bundle.putInt(BASE_DIALOG_CONTENT, content)
            return this
        }

        /**
         * Held only as a field and handed to the dialog in create(), not stored in the arguments
         * Bundle.
         */
        open fun setContent(content: View):Builder{
            contentView = content
            return this
        }

        /**
         * A null or empty text leaves the layout's label, and that button stays hidden when the
         * other one is labelled.
         */
        open fun setNegativeBtn(text: String?, listener: DialogListener?): Builder {
            bundle.putString(BASE_DIALOG_NEGATIVE, text)
            negativeListener = listener
            return this
        }

        open fun setPositiveBtn(text: String?, listener: DialogListener?): Builder {
            bundle.putString(BASE_DIALOG_POSITIVE, text)
            positiveListener = listener
            return this
        }

        open fun setCanCancelWhenStop(canCancelWhenStop: Boolean): Builder {
            bundle.putBoolean(BASE_DIALOG_CANCEL_WHEN_STOP, canCancelWhenStop)
            return this
        }

        /**
         * Copies the content view and both listeners onto the dialog; a dismiss listener must be
         * set on the returned dialog directly.
         */
        fun create(): BaseDialog {
            dialog.arguments = bundle
            dialog.contentView = contentView
            dialog.negativeListener = negativeListener
            dialog.positiveListener = positiveListener
            return dialog
        }

    }

}
