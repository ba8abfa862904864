/*
 * Builds an exit confirmation dialog on top of BaseDialog; its Builder presets the title and both
 * button labels and makes it non-cancelable. After the base setup, the positive button is rewired
 * to exit the app through ActivityManager and then dismiss.
 */
package com.pelrovo.core.dialog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.pelrovo.core.ActivityManager
import com.pelrovo.core.R
import com.pelrovo.core.utils.requireView

class ExitDialog : BaseDialog() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super.onViewCreated, so it replaces the positive listener set there; the
        // negative button keeps the base behaviour and dismisses when no listener is set.
        requireView().findViewById<TextView>(R.id.positive_btn).setOnClickListener { ActivityManager.exitApp();this@ExitDialog.dismiss() }
    }

    fun setTitle(title: String) {
        // Only writes into existing arguments, which are read in onViewCreated, so the title
        // changes only if this is called between create() and view creation.
        arguments?.apply { putString(BaseDialog.BASE_DIALOG_TITLE, title) }
    }

    open fun setContent(content:View){
        this@ExitDialog.contentView = content
    }

    open class Builder {

        var bundle = Bundle()
        var dialog = ExitDialog()

        init {
            bundle.putString(BaseDialog.BASE_DIALOG_POSITIVE, "退出应用")
            bundle.putString(BaseDialog.BASE_DIALOG_NEGATIVE, "取消")
            bundle.putString(BaseDialog.BASE_DIALOG_TITLE, "退出应用？")
        }

        fun create(): ExitDialog{
            dialog.arguments = bundle
            dialog.isCancelable = false
            return dialog
        }

    }

}
