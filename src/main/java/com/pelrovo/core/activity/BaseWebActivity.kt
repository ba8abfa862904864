/*
 * In-app browser screen. gotoWeb starts this class, or a given subclass, with the URL as an intent
 * extra, and onCreate loads that URL into the layout's WebView. JavaScript is enabled, a chrome
 * client mirrors load progress into a progress bar and page titles into the action bar, and a
 * plain WebViewClient keeps link navigation inside the WebView. Downloads are handed off as
 * ACTION_VIEW intents, and a missing intent or empty URL finishes the screen before anything
 * loads.
 */
package com.pelrovo.core.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.DownloadListener
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.pelrovo.core.R

open class BaseWebActivity : BaseActivity() {

    companion object {
        const val INTENT_KEY_URL = "intent.key.url";

        fun gotoWeb(context: Context, url: String) {
            gotoWeb(context, url, BaseWebActivity::class.java)
        }

        fun gotoWeb(context: Context, url: String, clazz: Class<*>) {
            val intent = Intent(context, clazz)
            intent.putExtra(INTENT_KEY_URL, url)
            context.startActivity(intent)
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_web)

        val actionBar = this.supportActionBar
        actionBar?.let {
            it.title = "来自网页"
        }


        //启用setting
        findViewById<WebView>(R.id.web).settings.javaScriptEnabled = true;
        //启用chrome
        findViewById<WebView>(R.id.web).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                findViewById<ProgressBar>(R.id.web_act_progress).progress = newProgress;
                // The bar is hidden at 100 and never made visible again, so later navigations in
                // the same screen show no progress.
                if (newProgress == 100) {
                    findViewById<ProgressBar>(R.id.web_act_progress).visibility = View.GONE
                }
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                supportActionBar?.let {
                    it.title = title
                }
            }
        }
        //禁止用户自己去打开网页
        findViewById<WebView>(R.id.web).webViewClient = object : WebViewClient() {
        }
        findViewById<WebView>(R.id.web).setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
                val uri = Uri.parse(url)
                // The download URL goes to whichever app handles ACTION_VIEW for it; the user
                // agent, MIME type and length are not used.
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        })

        if (intent == null) {
            finish()
            return
        }
        // getStringExtra returns null when the extra is absent, and TextUtils.isEmpty treats null
        // and "" alike.
        val url = intent.getStringExtra(INTENT_KEY_URL)
        if (TextUtils.isEmpty(url)) {
            finish()
            return
        }
        findViewById<WebView>(R.id.web).loadUrl(url)
    }
}
