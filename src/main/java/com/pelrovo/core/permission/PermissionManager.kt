/*
 * Requests Android runtime permissions and handles the system's answers along two paths. In the
 * first, addTask stores a PermissionTask in tasks and executeTask asks only for the permissions
 * still denied; onRequestPermissionsResult then settles every pending task of the answering
 * activity. In the second, checkAll asks for the whole permissions list, and
 * onRequestPermissionsResultWhenLaunch names the refused ones in a dialog that leads to the app's
 * settings. permissions and permissionNames are parallel lists shared by that second path.
 */
package com.pelrovo.core.permission

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.view.View
import com.pelrovo.core.dialog.BaseDialog
import com.pelrovo.core.utils.showToast
import java.util.concurrent.atomic.AtomicReference

object PermissionManager {
    /**
     * Request code for the battery settings screen, kept apart from code 0, which every permission
     * request here uses.
     */
    const val REQUEST_IGNORE_BATTERY_CODE = 0x1234
    /**
     * Entry i must stay paired with permissionNames[i], because the launch dialog looks names up
     * by that index.
     */
    var permissions = arrayListOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    var permissionNames = arrayListOf(
        "存储权限",
        "存储权限",
        "获取手机信息权限",
        "定位权限"
    )

    /**
     * Each task is held (strongly) until a result settles it; tasks of a destroyed activity are dropped without a
     * callback.
     */
    var tasks = ArrayList<AtomicReference<PermissionTask>>()

    fun addTask(activity: Activity, listener: PermissionTask.PermissionListener, vararg permissions: String) {
        // The task joins tasks before it runs, so a result that arrives later can still find it.
        val task = AtomicReference(PermissionTask(activity, permissions as Array<String>, listener))
        tasks.add(task)
        executeTask(task)
    }

    fun executeTask(task: AtomicReference<PermissionTask>) {
        val l = ArrayList<String>()
        // An empty permission list is removed without calling the listener.
        if (task.get()?.permissionList.isNullOrEmpty()) {
            tasks.remove(task)
            return
        }
        task.get()!!.permissionList.forEach {
            if (ContextCompat.checkSelfPermission(
                    task.get()!!.activity,
                    it
                ) == PackageManager.PERMISSION_DENIED
            ) l.add(it)
        }
        // Example: for [CAMERA, READ_PHONE_STATE] with the camera already granted, only
        // READ_PHONE_STATE is requested and the task waits in tasks. If nothing is denied,
        // onGranted fires at once.
        if (l.size > 0) {
            ActivityCompat.requestPermissions(task.get()!!.activity, l.toTypedArray(), 0)
        } else {
            task.get()?.listener?.onGranted()
            tasks.remove(task)
        }
    }

    /**
     * 把要申请的权限及其名称加到数组里
     */
    fun addPermission(permission: String, name: String) {
        // Appending to both lists together keeps their indexes aligned.
        permissions.add(permission)
        permissionNames.add(name)
    }

    /**
     * 申请所有未授予的权限，二次申请由tasks管理
     */
    fun checkAll(activity: Activity): Boolean {
        val l = ArrayList<String>()
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    it
                ) == PackageManager.PERMISSION_DENIED
            ) l.add(it)
        }

        if (l.size > 0) {
            ActivityCompat.requestPermissions(activity, l.toTypedArray(), 0)

            // False means a request is now showing and the answer is still to come; true means
            // every listed permission is already granted.
            return false
        }
        return true
    }

    /**
     * 申请忽略电池优化权限
     */
    @SuppressLint("BatteryLife")
    fun requestIgnoreBattery(activity: Activity) {
        // The exemption check and the settings action exist only from API 23, so older versions do
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
                val intent = Intent()
                // A failure to open the screen is swallowed, so the caller gets no sign of it.
                try {
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:${activity.packageName}")
                    activity.startActivityForResult(intent, REQUEST_IGNORE_BATTERY_CODE)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * 处理属于该activity的任务：全部授权则回调onGranted，否则提示，随后清除任务；
     * 已被回收的任务直接清除
     */
    fun onRequestPermissionsResult(activity: FragmentActivity, permissionList: Array<out String>, results: IntArray) {
        // Loops over a copy because tasks shrinks inside the loop. Every pending task of this
        // activity is settled by one result, since request code 0 cannot tell them apart.
        tasks.toList().forEach {
            when {
                it.get()!!.activity.isDestroyed -> tasks.remove(it)
                it.get()!!.activity == activity -> {
                    // An interrupted request delivers empty arrays: nothing was granted.
                    var isAllGranted = results.isNotEmpty()
                    // One refused entry fails the whole task: results [GRANTED, DENIED] show the
                    // toast and drop the task without calling onGranted.
                    permissionList.indices.forEach { idx ->
                        if (results[idx] != PackageManager.PERMISSION_GRANTED) isAllGranted = false
                    }
                    if (isAllGranted) {
                        it.get()?.listener?.onGranted()
                    } else {
                        activity.showToast("没有足够权限使用此功能！")
                    }
                    tasks.remove(it)
                }
                else -> {
                }
            }
        }
    }

    /**
     * 全量申请的回调，有未授权的权限时弹窗提醒，并可跳转设置界面
     */
    fun onRequestPermissionsResultWhenLaunch(activity: FragmentActivity, permissionList: Array<out String>, results: IntArray): Boolean {
        // An interrupted request delivers empty arrays: nothing was granted yet, and the splash asks again when it
        // starts again.
        if (results.isEmpty()) return false
        val l = ArrayList<String>()
        permissionList.indices.forEach { idx ->
            if (results[idx] != PackageManager.PERMISSION_GRANTED) {
                // Each refused permission is turned into its display name through its index in
                // permissions.
                val permissionName = permissionNames[permissions.indexOf(permissionList[idx])]
                l.add(permissionName)
            }
        }
        if (l.size > 0) {
            val sb = StringBuilder("本应用需要")
            l.forEach { permissionName ->
                sb.append("「").append(permissionName).append("」")
            }
            sb.append("才可以正常使用，请在系统设置中允许这些权限！")
            BaseDialog.Builder().run {
                setCanCancelWhenStop(true)
                setTitle("权限申请")
                setMsg(sb.toString())
                // The button opens this app's system details screen, where permissions can be
                // granted by hand, then closes the dialog.
                setPositiveBtn("去设置", object : BaseDialog.DialogListener {
                    override fun onClick(view: View, dialog: DialogFragment, type: Int) {
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${activity.packageName}")
                        )
                        activity.startActivity(intent)
                        dialog.dismiss()
                    }
                })
                create()
            }.run {
                // Back presses and outside touches cannot dismiss it.
                isCancelable = false
                show(activity)
            }

            // False whenever any permission was refused; true only when all the answered ones were
            // granted.
            return false
        }
        return true
    }
}
