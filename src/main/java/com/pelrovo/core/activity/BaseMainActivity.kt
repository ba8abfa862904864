/*
 * Base for a main screen that confirms exit. onCreate builds one ExitDialog and passes it to
 * initExitDialog, and each Back key-down calls preExitDialogShow and then shows that same dialog
 * instead of closing.
 */
package com.pelrovo.core.activity

import android.os.Bundle
import android.view.KeyEvent
import com.pelrovo.core.dialog.ExitDialog

abstract class BaseMainActivity : BaseActivity() {
    var exitDialog: ExitDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        exitDialog = ExitDialog.Builder()
                .create()
        initExitDialog(exitDialog)
    }

    abstract fun initExitDialog(dialog: ExitDialog?): Unit

    abstract fun preExitDialogShow(dialog: ExitDialog?): Unit

    override fun onKeyDown(code: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (code == KeyEvent.KEYCODE_BACK) {
                preExitDialogShow(exitDialog)
                exitDialog?.show(this)
                return true
            }
        }
        return super.onKeyDown(code, event)
    }
}
