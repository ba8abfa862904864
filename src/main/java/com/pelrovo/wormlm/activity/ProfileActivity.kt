/*
 * Builds the profile screen. It shows the VIP end date, with a refresh button and a deposit button
 * that starts payment. It shows the device UUID with a copy button. It embeds a settings fragment.
 * That fragment loads recommendation ads when it is created and keeps them for its click handling.
 * Tapping the recommend entry opens one ad, a list or a toast, depending on how many ads were
 * loaded. Tapping the update entry starts a manual update check.
 */
package com.pelrovo.wormlm.activity

import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceScreen
import android.support.v7.widget.AppCompatImageView
import android.text.TextUtils
import android.widget.TextView

import com.pelrovo.andsdk.update.UpdateManager
import com.pelrovo.core.activity.BaseActivity
import com.pelrovo.core.ad.ADManager
import com.pelrovo.core.ad.BaseAdBean
import com.pelrovo.core.ad.LoadADListener
import com.pelrovo.core.profile.ProfileManager
import com.pelrovo.core.profile.refreshVipDate
import com.pelrovo.core.utils.SysUtils
import com.pelrovo.core.utils.clipPlain
import com.pelrovo.wormlm.R

import java.util.ArrayList

import org.jetbrains.anko.toast

class ProfileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // 渲染vip数据
        val vipDate = ProfileManager.getVipDate()
        // A cached date is shown at once. Only a null or empty one is fetched through
        // refreshVipDate, whose callback fills the view later.
        if (TextUtils.isEmpty(vipDate)) {
            refreshVipDate {
                val vipEndTimeTV = findViewById(R.id.profile_vip_endtime) as TextView
                vipEndTimeTV.text = it
            }
        } else {
            val vipEndTimeTV = findViewById(R.id.profile_vip_endtime) as TextView
            vipEndTimeTV.text = vipDate
        }
        val depositeBtn = findViewById(R.id.profile_deposite_btn) as TextView
        depositeBtn.setOnClickListener {
            // Payment is started from this activity; the date shown is not refreshed here, only
            // through the refresh button.
            ProfileManager.goPay(this)
        }
        val refreshImgView = findViewById(R.id.profile_vip_refresh) as AppCompatImageView
        refreshImgView.setOnClickListener {
            // The refresh always fetches again and ignores the cache, then overwrites the same
            // text view.
            refreshVipDate {
                val vipEndTimeTV = findViewById(R.id.profile_vip_endtime) as TextView
                vipEndTimeTV.text = it
            }
        }
        // uuid渲染
        val uuidTV = findViewById(R.id.profile_uuid_textview) as TextView
        uuidTV.text = SysUtils.getUUID(this)
        val copyUuidTV = findViewById(R.id.profile_copyuuid_btn) as TextView
        copyUuidTV.setOnClickListener {
            // The UUID is read again at tap time rather than taken from the text view.
            clipPlain(SysUtils.getUUID(this))
        }
        // 设置页面渲染
        fragmentManager.beginTransaction().replace(R.id.settings_container, SettingsFragment()).commit()
    }

    class SettingsFragment : PreferenceFragment() {

        /**
         * Holds the last loaded ad list. It stays null until the load callback runs, and the click
         * handler treats that the same as an empty list.
         */
        var recommendADs: ArrayList<out BaseAdBean>? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings)
            ADManager.loadRecommendAD(object : LoadADListener {
                override fun onADLoad(ads: ArrayList<out BaseAdBean>?) {
                    recommendADs = ads
                    // Only when exactly one ad comes back is its title set as the summary of the
                    // recommend preference. With two or more ads the summary stays as defined in
                    // the XML.
                    if(ads!=null && ads.size == 1){
                        val preference = findPreference("recommend") as Preference
                        preference.summary = ads[0].title
                    }
                }

            })
        }

        @Suppress("DEPRECATION")
        override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen?, preference: Preference): Boolean {
            // For example: one ad is opened directly, three ads open the recommendation activity,
            // and an empty or not yet loaded list shows the "stay tuned" toast.
            if (preference.key == getString(R.string.recommend_key)) {
                recommendADs?.let {
                    if (it.size > 0) {
                        if(it.size == 1){
                            ADManager.onAdClick(it[0])
                        }else{
                            ADManager.gotoRecommendActivity(activity)
                        }
                    } else {
                        activity.toast("敬请期待！")
                    }
                }?: activity.toast("敬请期待！")
            }
            // After the update check starts, this tap also falls through to the default handling,
            // like every other preference.
            if (preference.key == getString(R.string.update_key)) {
                UpdateManager.manualUpdate(activity)
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference)
        }
    }
}
