/*
 * Base for the library's activities. It forwards each lifecycle step to an optional helper
 * obtained from the ActivityHelperService, shows and dismisses a loading dialog, finishes on the
 * home button, and passes permission results to PermissionManager. The helper is looked up in
 * onCreate after super, so it is null before then and stays null when the service lookup returns
 * nothing; every forwarding call is null-safe.
 */
package com.pelrovo.core.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.pelrovo.core.dialog.BaseLoadingDialog
import com.pelrovo.core.permission.PermissionManager
import com.pelrovo.core.service.ActivityHelperService
import com.pelrovo.core.service.ServiceManager

open class BaseActivity : AppCompatActivity() {
    var loadingDialog: BaseLoadingDialog? = null
    var helper: BaseActivityHelper? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val service = ServiceManager.getService(ActivityHelperService.SERVICE_NAME)
        service?.also {
            helper = (it as ActivityHelperService).getActivityHelper(this)
        }
        helper?.onCreate()
    }

    override fun onResume() {
        super.onResume()
        helper?.onResume()
    }

    override fun onStop() {
        super.onStop()
        helper?.onStop()
    }

    override fun onPause() {
        super.onPause()
        helper?.onPause()
    }

    override fun onStart() {
        super.onStart()
        helper?.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        helper?.onDestroy()
    }

    /**
     * Each call builds a new dialog and overwrites the field, so cancelLoading dismisses only the
     * most recent one.
     */
    open fun showLoading(title: String) {
        loadingDialog = BaseLoadingDialog.Builder()
                .setTitle(title)
                .create()
        loadingDialog?.show(this)
    }

    open fun cancelLoading() {
        try {
            loadingDialog?.dismiss()
        } catch (e: Exception) {

        }
    }

    /**
     * Home finishes the activity but still returns the superclass result; the drawer subclass
     * handles home itself before reaching this.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionManager.onRequestPermissionsResult(this, permissions, grantResults)
    }
}
