/*
 * Runs GET requests on a background thread with Anko doAsync, reads the whole response as UTF-8
 * text, and delivers the outcome on the main thread through uiThread. The public get pair builds
 * the URL from a path and a ready-made query string, then reads it. getIgnoreCheck and getByCheck
 * both go through getBySec and differ only in the needCheck flag. getBySec sends the query through
 * SecUtils.appandToGet before appending it, and sends the answer through SecUtils.checkRes. Both
 * callbacks are optional.
 */
package com.pelrovo.core.net

import android.content.Context
import android.text.TextUtils
import com.pelrovo.core.log.Logger
import com.pelrovo.core.utils.SecUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.net.URL

object SimpleHttpRequest {

    /**
     * 针对GET请求
     * @param path 请求的url
     * @param params 表单的拼接(已拼接好), 非空时以?拼接到path后
     * @param onSuccess 成功, 得到原始响应文本
     * @param onError 请求失败(网络不可达或错误状态码)时在主线程调用
     * */
    fun get(path:String, params:String, onSuccess: ((s:String)->Unit)? = null, onError: (()->Unit)? = null) {
        Logger.d("SimpleHttpRequest", "url:$path, params:$params")
        var url = path
        if (!TextUtils.isEmpty(params)) {
            val sb = StringBuilder()
            if (path.endsWith("/")) {
                sb.append(path.substring(0, path.length - 1))
            } else {
                sb.append(path)
            }

            if (!path.endsWith("?")) {
                sb.append("?")
            }
            sb.append(params)
            url = sb.toString()
        }
        get(url, onSuccess, onError)
    }

    /**
     * 针对GET请求,已拼接好的url
     * @param url 请求的url
     * @param onSuccess 成功, 在主线程得到原始响应文本
     * @param onError 请求失败(网络不可达或错误状态码)时在主线程调用
     * */
    fun get(url: String, onSuccess: ((s: String) -> Unit)? = null, onError: (() -> Unit)? = null) {
        doAsync {
            Logger.d("SimpleHttpRequest", url)
            // Any exception while opening or reading gives null, which selects onError. An empty
            // body that was read successfully still counts as success.
            val bs = try { URL(url).readBytes() } catch (e: Exception) { null }
            // The text is decoded even on failure, but only the log uses it then.
            val txt = String(bs ?: ByteArray(0), Charsets.UTF_8)
            uiThread {
                Logger.d("SimpleHttpRequest", txt)
                if (bs == null) onError?.invoke() else onSuccess?.invoke(txt)
            }
        }
    }

    /**
     * 以needCheck=false请求并处理返回值
     * */
    fun getIgnoreCheck(context: Context, path: String, params: String,
                       onSuccess: ((s: String) -> Unit)? = null, onError: (() -> Unit)? = null) {
        // needCheck=false is forwarded to SecUtils.checkRes.
        getBySec(context, path, params, false, onSuccess, onError)
    }

    fun getByCheck(context: Context, path: String, params: String,
                     onSuccess: ((s: String) -> Unit)? = null, onError: (() -> Unit)? = null) {
        getBySec(context, path, params, true, onSuccess, onError)
    }

    /**
     * 表单经SecUtils.appandToGet处理后拼接, 响应经SecUtils.checkRes处理, 结果为空时回调onError
     * @param needCheck 传给SecUtils.checkRes的校验开关
     * */
    private fun getBySec(context: Context, path: String, params: String,
                       needCheck: Boolean = true,
                       onSuccess: ((s: String) -> Unit)? = null,
                       onError: (() -> Unit)? = null) {
        // Unlike get, the whole URL, including the SecUtils.appandToGet call, is built on the
        // background thread.
        doAsync {
            var url = path
            Logger.d("SimpleHttpRequest", "url:$path, params:$params")
            if (!TextUtils.isEmpty(params)) {
                val sb = StringBuilder()
                if (path.endsWith("/")) {
                    sb.append(path.substring(0, path.length - 1))
                } else {
                    sb.append(path)
                }

                if (!path.endsWith("?")) {
                    sb.append("?")
                }
                sb.append(SecUtils.appandToGet(context, params))
                url = sb.toString()
            }
            Logger.d("SimpleHttpRequest", url)
            // A failed request reads as an empty answer, which the check below turns into onError.
            val bs = try { URL(url).readBytes() } catch (e: Exception) { ByteArray(0) }
            val txt = String(bs, Charsets.UTF_8)
            uiThread {
                Logger.d("SimpleHttpRequest", txt)
                // checkRes runs on the main thread. An empty or null result is the only failure
                // signal here, so network failures and rejected checks both reach onError, and
                // Logger.f records the url, the raw text and the result.
                val res = SecUtils.checkRes(context, txt, needCheck)
                if (TextUtils.isEmpty(res)) {
                    onError?.invoke()
                    Logger.f("http check res fail", url, txt, res)
                } else {
                    onSuccess?.invoke(res)
                }
            }
        }
    }
}
