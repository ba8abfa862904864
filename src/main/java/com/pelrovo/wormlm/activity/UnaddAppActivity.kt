/*
 * Lists installed non-system apps, leaving out packages whose names contain any of three listed
 * substrings, and lets the user pick one to add. onCreate shows a bare ListView, builds the
 * entries with getUnaddApps inside doAsync, then on the UI thread attaches UnaddAppAdapter and a
 * click listener. A click opens a confirmation dialog through showDialog. Confirming passes the
 * app's package name and APK path to VBTool.actCWithM in the background, then sets RESULT_OK and
 * finishes.
 */
package com.pelrovo.wormlm.activity

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.pelrovo.core.activity.BaseActivity
import com.pelrovo.core.dialog.BaseDialog
import com.pelrovo.core.utils.StringUtils
import com.pelrovo.wormlm.R
import com.lantevel.appcloner.bean.UnaddAppInfo
import com.lantevel.virtualbox.VBTool

import java.io.File
import java.util.ArrayList

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class UnaddAppActivity:BaseActivity() {

    /**
     * Null until onCreate assigns it, hence the safe calls on every use.
     */
    var listView:ListView ?= null
    /**
     * Starts empty and is replaced by the background load. The click listener indexes it by the
     * clicked position, so it must stay the same list the adapter was given.
     */
    var appList:List<UnaddAppInfo> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        listView = ListView(this)
        // Clearing the divider and setting its height to zero leaves no separator line between
        // rows.
        listView?.divider = null
        listView?.dividerHeight = 0
        setContentView(listView)

        // Package scanning and icon loading run off the main thread. The adapter and listener are
        // set only afterwards, so the list stays empty until loading ends.
        doAsync {
            showLoading("")
            appList = getUnaddApps()
            uiThread {
                listView?.adapter = UnaddAppAdapter(this@UnaddAppActivity,appList)
                listView?.setOnItemClickListener(object : AdapterView.OnItemClickListener{
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        showDialog(appList[position])
                    }
                })
                cancelLoading()


            }
        }
    }

    /**
     * Keeps a package only when its flags lack FLAG_SYSTEM and its name contains none of the three
     * substrings. contains matches anywhere in the name, not only as a prefix. Entries keep the
     * order getInstalledPackages returns.
     */
    fun getUnaddApps():List<UnaddAppInfo>{
        var appInfoList:MutableList<UnaddAppInfo> = ArrayList()
        var packageList = packageManager.getInstalledPackages(0)
        packageList.forEach {
            // system packages are left out
            if(it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != ApplicationInfo.FLAG_SYSTEM){
                // skip the vendor's own packages
                if(!it.packageName.contains("com.pelrovo")&&!it.packageName.contains("com.lantevel")&&!it.packageName.contains("lcvip")){
                    var pkgName = it.packageName
                    var label = it.applicationInfo.loadLabel(packageManager).toString()
                    var versionName = it.versionName
                    var versionCode = it.versionCode
                    var icon = it.applicationInfo.loadIcon(packageManager)
                    // Uses publicSourceDir when it is non-null, otherwise sourceDir. This path
                    // gives the size and is later passed on by showDialog.
                    var path = it.applicationInfo.publicSourceDir ?: it.applicationInfo.sourceDir
                    // File.length returns 0 for a path that cannot be read, so such an app shows a
                    // zero size instead of failing.
                    var size = File(path).length()
                    var pkg = UnaddAppInfo(label,pkgName,versionCode,versionName,icon,path,size)
                    appInfoList.add(pkg)
                }

            }
        }
        return appInfoList
    }

    /**
     * On confirm, the dialog is dismissed before loading is shown. RESULT_OK is set and the
     * activity finished only after actCWithM returns. The cancel button gets no listener.
     */
    fun showDialog(appinfo:UnaddAppInfo){
        var builder = BaseDialog.Builder()
        builder.setTitle("添加应用")
        builder.setMsg("确定要添加【" + appinfo.appName + "】么？")
        builder.setNegativeBtn("取消",null)
        builder.setPositiveBtn("确定",object : BaseDialog.DialogListener{
            override fun onClick(view: View, dialog: DialogFragment, type: Int) {
                dialog.dismiss()
                showLoading("初始化中，请耐心等候...")
                doAsync {
                    VBTool.actCWithM(this@UnaddAppActivity,appinfo.pkgName,appinfo.path)
                    uiThread {
                        setResult(Activity.RESULT_OK)
                        cancelLoading()
                        finish()
                    }
                }
            }
        })
        builder.create().show(this@UnaddAppActivity)
    }


/**
 * Reads rows straight from the list it receives. getItemId returns the position itself, so ids
 * follow row order rather than identifying an app.
 */
class UnaddAppAdapter(var context: Context, var appList:List<UnaddAppInfo>):BaseAdapter(){

    /**
     * Inflates a new row on every call, ignoring convertView. It then fills in the icon, the label
     * and the size, formatted by StringUtils.parseFileSize with 0 as the second argument.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = LayoutInflater.from(context).inflate(R.layout.item_unadd_app,null)

        view.findViewById<ImageView>(R.id.item_unadd_app_icon).setImageDrawable(appList[position].icon)

        view.findViewById<TextView>(R.id.item_unadd_app_title).text = appList[position].appName

        view.findViewById<TextView>(R.id.item_unadd_app_size).text = StringUtils.parseFileSize(appList[position].size,0)

        return view
    }

    override fun getItem(position: Int): Any {
        return appList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return appList.size
    }

}
}
