/*
 * About screen: inflates its layout, sets the action bar title when an action bar exists, and
 * shows the version name from SysUtils in the version TextView.
 */
package com.pelrovo.core.activity

import android.os.Bundle
import android.widget.TextView
import com.pelrovo.core.R
import com.pelrovo.core.utils.SysUtils

open class BaseAboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_about)

        //title
        val actionBar = this.supportActionBar
        actionBar?.let {
            it.title = "关于"
        }

        //版本号
        val vn = this.findViewById<TextView>(R.id.version)
        vn.setText(SysUtils.getVersionName(this))
    }
}
