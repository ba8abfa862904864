/*
 * Shows a bottom-anchored dialog where the user names the Location passed in the arguments under
 * "intent.key.location" and saves it as a FavoriteBean. onCreate applies the style, onCreateView
 * removes the title and pins the window to the bottom at full width, onStart sets the final size,
 * and onResume focuses the name field and opens the keyboard. The confirm handler checks the name
 * and then the location before saving. Every outcome except an empty name closes the dialog.
 */
package com.pelrovo.mapcore

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.pelrovo.baidumap.R
import com.lantevel.locationmocker.db.FavoriteBean
import com.pelrovo.core.utils.requireView
import org.jetbrains.anko.toast

class FavoriteDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //去除标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        //设置对话框位置
        val window = dialog.window
        val params = window.attributes
        params.gravity = Gravity.BOTTOM
        // Only width and gravity are set here; the height is set later in onStart.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = params
        return LayoutInflater.from(activity).inflate(R.layout.favorite_dialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.favorite_cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.favorite_confirm).setOnClickListener {
            val edit = requireView().findViewById<EditText>(R.id.favorite_edit)
            val name = edit.text.toString()
            // The location is read when confirm is tapped, not when the dialog is created, so it
            // is null if the caller never put it in the arguments.
            val location = arguments?.getParcelable<Location>("intent.key.location")
            when {
                TextUtils.isEmpty(name)    -> {
                    activity?.toast("名称不能为空！")
                    // keep the dialog open so the user can enter a name
                    return@setOnClickListener
                }
                // With no location nothing is saved, and execution falls through to dismiss() so
                // the user must start the favorite again.
                location == null           -> activity?.toast("经纬度丢失，请重新收藏！")
                else                       -> {
                    FavoriteBean().apply {
                        this.name = name
                        this.latitude = location.latitude
                        this.longitude = location.longitude
                    }.save()
                    activity?.toast("收藏成功！")
                }
            }
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // The layout is full width, with height wrapping the inflated content.
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<EditText>(R.id.favorite_edit).requestFocus()
        // Posting defers showSoftInput until the field has taken the focus requested just above.
        requireView().findViewById<EditText>(R.id.favorite_edit).post {
            val editText = requireView().findViewById<EditText>(R.id.favorite_edit)
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)//显示键盘
        }
    }

}
