/*
 * Settings screen shell: sets its layout and action bar title, then puts the subclass's
 * PreferenceFragment into the settings container.
 */
package com.pelrovo.core.activity

import android.os.Bundle
import android.preference.PreferenceFragment
import com.pelrovo.core.R

/**
 * 通用设置Activity
 */
abstract class BaseSettingsActivity : BaseActivity() {

    abstract fun getSettingsFragment(): PreferenceFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_base_setting)

        //title
        val actionBar = this.supportActionBar
        actionBar?.let {
            it.title = "设置"
        }

        // Also runs on recreation, replacing any restored fragment with a new one from
        // getSettingsFragment.
        fragmentManager.beginTransaction()
                .replace(R.id.settings_container, getSettingsFragment())
                .commit()
    }


}
