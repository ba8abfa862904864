/*
 * Context and Activity extension helpers for launching screens, browsers and other apps, copying
 * text to the clipboard, and posting delayed work from an Anko async block.
 */
package com.pelrovo.core.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelrovo.core.activity.BaseWebActivity
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.toast

fun Context.start(clazz: Class<*>) {
    startActivity(Intent(this, clazz))
}

/**
 * The started activity's reply comes back to this activity's onActivityResult under requestCode.
 */
inline fun Activity.startForResult(clazz: Class<*>, requestCode: Int) {
    startActivityForResult(Intent(this, clazz), requestCode)
}

/**
 * setResult must come before finish, or the caller will not receive this intent with RESULT_OK.
 */
inline fun Activity.finishWithResult(intent: Intent) {
    setResult(Activity.RESULT_OK, intent)
    finish()
}

fun Context.openBrowser(url: String) {
    val intent = Intent()
    intent.action = Intent.ACTION_VIEW
    intent.data = Uri.parse(url)
    // NEW_TASK lets this start from a context that is not an activity, such as the application
    // context.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(intent)
}

fun Context.openWeb(url: String) {
    // The target can be swapped through DefaultLaunchers; the URL goes under INTENT_KEY_URL.
    val intent = Intent(this@openWeb, DefaultLaunchers.defaultWebClass)
    intent.putExtra(BaseWebActivity.INTENT_KEY_URL, url)
    startActivity(intent)
}

fun Context.clipPlain(content: String) {
    val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cmb.primaryClip = ClipData.newPlainText("label", content)
    // Confirms the copy to the user with a toast.
    toast("已复制到剪切板")
}

/**
 * Launches the given launcher activity of another package; if it is not found, a toast is shown
 * only when appName is given.
 */
fun Context.startAnotherApp(pkgName: String, mainAtivity: String, appName: String? = null) {
    try {
        val intent = Intent(Intent.ACTION_MAIN)
        val comp = ComponentName(pkgName, mainAtivity)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.component = comp
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        if (appName == null) return
        toast("您的手机没有安装$appName!")
    }
}

/**
 * Runs f with the async context's target after delay ms on ContextHelper's handler; returns false
 * without scheduling once the weakly held target has been collected.
 */
fun <T> AnkoAsyncContext<T>.uiThreadDelay(delay: Long, f: ((T) -> Unit)): Boolean {
    val ctx = weakRef.get() ?: return false
    ContextHelper.handler.postDelayed({ f(ctx) }, delay)
    return true
}
