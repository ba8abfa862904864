/*
 * Shows a non-cancelable loading dialog with a transparent window and optional text taken from its
 * arguments. Builder puts the text into a Bundle, and create() attaches it to the single instance
 * it holds. onCreateView configures the window before inflating the layout. onViewCreated then
 * replaces the loading text when one was given.
 */
package com.pelrovo.core.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.pelrovo.core.R
import com.pelrovo.core.utils.requireView

class BaseLoadingDialog : DialogFragment() {

    companion object {

        val LOADING_DIALOG_TITLE = "loading.dialog.title"

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = arguments?.getString(LOADING_DIALOG_TITLE)
        // An empty or missing title keeps the layout's default loading text.
        if(!TextUtils.isEmpty(title)){
            requireView().findViewById<TextView>(R.id.loading_text).text = title
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    fun show(activity: FragmentActivity) {
        show(activity.supportFragmentManager, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The dialog window already exists here, and the title feature is requested before the
        // dialog's content is set, which Android requires.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside touches do not close it, so the caller must dismiss it when
        // loading ends.
        isCancelable = false
        return inflater.inflate(R.layout.base_loading_dailog_layout, null)
    }

    open class Builder {

        var bundle = Bundle()
        var dialog = BaseLoadingDialog()

        open fun setTitle(title: String): Builder {
            bundle.putCharSequence(LOADING_DIALOG_TITLE, title)
            return this
        }

        open fun create() : BaseLoadingDialog {
            dialog.arguments = bundle
            return dialog
        }

    }

}
