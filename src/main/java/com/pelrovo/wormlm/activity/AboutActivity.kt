/*
 * Shows the about screen. The activity puts a preference fragment, built from an XML resource,
 * into its extra container. The fragment answers a tap on the customer-service entry by copying a
 * text to the clipboard and then opening another app by its package and launcher class.
 */
package com.pelrovo.wormlm.activity

import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceScreen

import com.pelrovo.core.activity.BaseAboutActivity
import com.pelrovo.core.utils.clipPlain
import com.pelrovo.core.utils.startAnotherApp
import com.pelrovo.wormlm.R

class AboutActivity : BaseAboutActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragmentManager.beginTransaction().replace(R.id.about_activity_extra_container, AboutFragment()).commit()
    }

    class AboutFragment : PreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.about)
        }

        override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen?, preference: Preference): Boolean {
            // The key is compared with a string resource, so the key in the XML must match it. Any
            // other preference goes straight to the default handling.
            if (preference.key == getString(R.string.customerservice_key)) {
                activity.clipPlain("示例客服")
                // The clipboard is filled first, so the text is ready to paste once the other app
                // comes to the front.
                activity.startAnotherApp("com.tencent.mm", "com.tencent.mm.ui.LauncherUI", "微信")
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference)
        }
    }
}
