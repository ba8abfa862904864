/*
 * Lets the user pick a point on a map and returns it to the calling activity. The map fragment
 * gets the current location from VBTool as an argument. Picking a point opens a confirmation
 * dialog. Confirming finishes the activity with the location and the single-point mode in the
 * result intent. The menu button finishes without a result.
 */
package com.pelrovo.wormlm.activity

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.View

import com.pelrovo.core.activity.BaseActivity
import com.pelrovo.core.dialog.BaseDialog
import com.pelrovo.core.utils.finishWithResult
import com.pelrovo.mapcore.BaseMapFragment
import com.pelrovo.mapcore.MapActionListener
import com.pelrovo.mapcore.ModeSwitch
import com.pelrovo.wormlm.R
import com.lantevel.virtualbox.VBTool

class MapActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        val mapFrag = BaseMapFragment()
        val args = Bundle()
        // The location goes in as a fragment argument before the fragment is added, so the map has
        // it from its first creation.
        args.putParcelable(BaseMapFragment.INTENT_KEY_CURRENT_LOCATION, VBTool.getLoc(this))
        mapFrag.arguments = args
        supportFragmentManager.beginTransaction().add(R.id.map_container, mapFrag).commit()
        // commit() only schedules the transaction, so this listener is in place before the
        // fragment is attached.
        mapFrag.mapActionListener = object : MapActionListener {
            // Route picks are ignored, so only a single point ever produces a result.
            override fun pickRoute(route: java.util.ArrayList<Location>, mode: Int) {

            }

            override fun pickPoint(location: Location) {
                BaseDialog.Builder().setTitle("确定伪装到该位置？").setPositiveBtn("确定", object : BaseDialog.DialogListener {

                    override fun onClick(view: View, dialog: DialogFragment, type: Int) {
                        // The listener receives a button type, and a negative type leaves both the
                        // dialog and the activity open.
                        if (type == BaseDialog.BTN_NEGATIVE) {
                            return
                        }
                        dialog.dismiss()
                        val rst = Intent()
                        // The location key is a literal while the mode key is a constant, and
                        // callers must read the extras with exactly these strings.
                        rst.putExtra("intent.key.location", location)
                        rst.putExtra(INTENT_KEY_MODE, ModeSwitch.MODE_SINGLE_POINT)
                        finishWithResult(rst)
                    }

                }).setNegativeBtn("取消", null).create().show(this@MapActivity)
            }

            override fun onMenuBtnClick(context: Context) {
                // Finishing without setting a result hands the caller the default canceled result.
                finish()
            }

        }
    }

    companion object {
        /**
         * Kept public so callers can read the mode extra from the returned intent.
         */
        const val INTENT_KEY_MODE = "intent.key.mode"
    }
}
