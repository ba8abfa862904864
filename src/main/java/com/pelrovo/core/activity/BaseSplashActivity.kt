/*
 * Splash screen that waits for permissions, runs the subclass's init, then moves to the main
 * screen after a timeout. Each onStart checks all permissions through PermissionManager. Once they
 * pass, either there or in the permission result, initAfterPermission calls init and queues a
 * 3-second MSG_TIMEOUT, which mHandler turns into gotoMain. When isAdClicked is set, returning to
 * the screen queues a 500 ms timeout instead. Back and Home key codes are consumed.
 */
package com.pelrovo.core.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.FragmentActivity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.pelrovo.core.R
import com.pelrovo.core.permission.PermissionManager

abstract class BaseSplashActivity : FragmentActivity() {

    companion object {
        var MSG_TIMEOUT = 256
            private set
    }

    var isAdClicked = false

    abstract fun init()

    abstract fun startMainActivity()

    val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_TIMEOUT) {
                gotoMain()
            }
            super.handleMessage(msg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_splash)

        var splashcontent = findViewById<View>(R.id.splash_content)
        splashcontent.visibility = View.VISIBLE
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the screen, so with permissions granted, init runs and a
        // fresh 3-second timeout is queued each time.
        if (PermissionManager.checkAll(this)) {
            initAfterPermission()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A queued timeout would start main from this destroyed screen.
        mHandler.removeMessages(MSG_TIMEOUT)
    }

    override fun onResume() {
        super.onResume()
        if (isAdClicked) {
            isAdClicked = false
            mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 500)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (PermissionManager.onRequestPermissionsResultWhenLaunch(this, permissions, grantResults)) {
            //继续
            initAfterPermission()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun gotoMain() {
        // Clearing pending timeouts first keeps an already queued message from starting the main
        // screen a second time.
        mHandler.removeMessages(MSG_TIMEOUT)
        startMainActivity()
    }

    fun initAfterPermission() {
        init()
        mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 3000)
    }

    fun getSplashAdLayout(): ViewGroup {
        return findViewById<RelativeLayout>(R.id.splash_ad)
    }
}
