/*
 * Asks an update server whether a newer build exists and acts on the answer. getUpdate checks the
 * network, builds the query with getUpdateUrl and fetches it on a background thread. It then
 * parses the reply on the UI thread. A registered update listener may claim the no-network,
 * failure or success case. Otherwise dealUpdate filters the offered version before opening the
 * update dialog, and dealNotUpdate shows the server's message.
 */
package com.pelrovo.andsdk.update

import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import java.net.URL
import java.net.URLEncoder
import kotlin.io.readBytes
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * 请求更新类
 */
internal class UpdateRequest {

    companion object {
        /**
         * These codes are matched against model.msgCode in dealNotUpdate.
         */
        private val MSG_CODE_UPDATE: Int = 0
        private val MSG_CODE_ALREADY_NEW: Int = 1
        private val MSG_CODE_INVALID_REQUEST: Int = 2
        private val MSG_CODE_INVALID_APP: Int = 3
        private val MSG_CODE_TESTING: Int = 4

        /**
         * Relative path placed after the host and before the query string.
         */
        private var mUpdateUrl = "update/query"

        fun getUpdate(context: Context, isManualUpdate: Boolean) {
            // Without a network only the listener is told and nothing is shown, even on a manual
            // check.
            if (!Utils.isNetworkAvailable(context)) {
                if (UpdateManager.getUpdateListener() != null) UpdateManager.getUpdateListener()?.onNoNet(context, isManualUpdate)
            } else {
                doAsync {
                    // Any fetch error becomes an empty body, which then goes through the same
                    // parse and validity check as a real reply.
                    val response = try { URL(getUpdateUrl(context)).readBytes() } catch (e: Exception) { ByteArray(0) }
                    val resultStr = String(response)
                    // Parsing, toasts and the dialog run on the UI thread.
                    uiThread {
                        var model: UpdateModel? = null
                        try {
                            model = UpdateModel(resultStr)
                        } catch (e: Exception) {
                            Logger.e("update", e)
                        }

                        if (model == null || !model.isValidity) {
                            // A listener returning true takes over the failure; it always gets -1
                            // and an empty array, whatever the cause.
                            val isDeal = UpdateManager.getUpdateListener() != null && UpdateManager.getUpdateListener()!!.onNetFailed(context, -1, ByteArray(0), isManualUpdate)
                            if (!isDeal) {
                                val url_failed_net = context.resources.getString(R.string.update_failed_net)
                                // Automatic checks fail silently.
                                if (isManualUpdate)
                                    Toast.makeText(context, url_failed_net, Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            // If a listener claims success, no version, package, signature or
                            // ignore check runs here.
                            val isDeal = UpdateManager.getUpdateListener() != null && UpdateManager.getUpdateListener()!!.onNetSuccess(context, model, isManualUpdate)
                            if (!isDeal) {
                                if (model.isUpdate) {
                                    dealUpdate(context, isManualUpdate, model.data)
                                } else {
                                    dealNotUpdate(context, isManualUpdate, model)
                                }
                            }
                        }
                    }
                }
            }
        }

        internal fun getUpdateUrl(context: Context): String {
            val stringBuilder = StringBuilder().run {
                if (!UpdateManager.getUpdateHost().startsWith("http://") && !UpdateManager.getUpdateHost().startsWith("https://"))
                    append("http://")
                append(UpdateManager.getUpdateHost())
                if (!UpdateManager.getUpdateHost().endsWith("/"))
                    append("/")
                append(mUpdateUrl)
                append("?appKey=")
                append(URLEncoder.encode(UpdateManager.getAppKey()))
                append("&pkgName=")
                append(context.packageName)
                append("&versionCode=")
                append(Utils.getVersionCode(context))
                append("&versionName=")
                append(Utils.getVersionName(context))
                append("&signedSHA1=")
                append(Utils.getSignedSHA1(context))
                append("&deviceKey=")
                append(Utils.getDeviceKey(context))
            }

            return stringBuilder.toString()
        }

        internal fun dealUpdate(context: Context, isManualUpdate: Boolean, model: UpdateModel.Data) {
            // An offered versionCode not above the installed one stops here; for example, 5
            // against an installed 5 shows the already-new toast on a manual check.
            if (model.versionCode <= Utils.getVersionCode(context)) {
                if (isManualUpdate)
                    Toast.makeText(context, R.string.update_already_new, Toast.LENGTH_SHORT).show()
                return
            }
            //检验packageName
            if (!TextUtils.isEmpty(model.pkgName) && model.pkgName != context.packageName)
                // An empty pkgName or signedSHA1 skips that check, and a mismatch ends silently
                // even on a manual check; the signature comparison ignores case.
                return
            //检验签名
            if (!TextUtils.isEmpty(model.signedSHA1) && !model.signedSHA1.equals(Utils.getSignedSHA1(context), ignoreCase = true))
                return
            //检验忽略选项
            if (!model.isForceUpdate && !isManualUpdate) {
                if (Preference.isIgnore(context, model.versionCode))
                    return
            }

            DialogActivity.startUpdateDialog(context, model)
        }

        internal fun dealNotUpdate(context: Context, isManualUpdate: Boolean, model: UpdateModel) {
            //是否提示
            when(model.msgCode) {
                // Code 0 shows nothing. Codes 1 to 4 show the server message only on a manual
                // check with a non-empty msg. Any other code does nothing.
                MSG_CODE_UPDATE -> {}
                MSG_CODE_ALREADY_NEW,MSG_CODE_INVALID_APP,MSG_CODE_INVALID_REQUEST,MSG_CODE_TESTING ->
                    if (isManualUpdate && !TextUtils.isEmpty(model.msg))
                        Toast.makeText(context, model.msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
