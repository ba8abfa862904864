/*
 * Shows a draggable joystick in a system overlay window above other apps, with four direction
 * buttons that all forward clicks to one listener. The constructor inflates the layout and
 * prepares the window params. showSidebar checks overlay permission and adds the view at the right
 * edge. It then registers a receiver and starts a repeating one-second alarm whose broadcasts call
 * updateView to snap the window to the nearer side edge. Drag handling and the timer share
 * win_params and touch_down, so snapping is skipped while a finger is down. hideSidebar removes
 * the view, cancels the alarm and unregisters the receiver.
 */
package com.pelrovo.core.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.pelrovo.core.R
import com.pelrovo.core.utils.showToast

/**
 * 功能: 游戏摇杆控制
 * 例子：
 * 1.(在onCreate()中,声明性初始化,无需频繁重复创建,低内存耗损)
 *   mFloatRocker = FloatRocker(context, listener);
 * 3.显示摇杆(无悬浮窗权限时不显示并返回false)
 *   mFloatRocker?.showSidebar()
 *
 * 4.记得在onDestroy()中释放资源:
 *   mFloatRocker?.hideSidebar();
 */
class FloatRocker(private val context: Context, clickListener: View.OnClickListener) {
    /**
     * 判断摇杆布局是否显示
     *
     * @return true显示，false已经隐藏
     */
    var isShow: Boolean = false
        private set

    /**
     * 判断用户当前是否有触摸屏幕
     *
     * @return true触摸中，false无触摸
     */
    var touch_down: Boolean = false

    private var manager: WindowManager? = null
    private var win_params: WindowManager.LayoutParams? = null
    private var ball: View? = null
    /**
     * Raw finger position at ACTION_DOWN, paired with viewX/viewY (the window position at that
     * moment), so each move sets the window to its start position plus the finger's total offset.
     */
    private var eventX: Float = 0f
    private var eventY: Float = 0f
    private var viewX: Int = 0
    private var viewY: Int = 0
    /**
     * Set once a move passes the threshold; ACTION_UP uses it to choose between snapping and the
     * tap or long-press path.
     */
    private var isMove: Boolean = false
    /**
     * Orientation the current win_params were laid out for; updateView compares it with the
     * display to detect a rotation.
     */
    private var isPortrait = true
    /**
     * Alarm and pending intent are kept so hideSidebar can cancel the same repeating broadcast.
     */
    private var alarm_manager: AlarmManager? = null
    private var update_pi: PendingIntent? = null
    private var update_receiver: FloatRockerReceiver? = null

    init {
        initSidebar(clickListener)
    }

    private fun setShow(isShow: Boolean) {
        this.isShow = isShow
    }

    private fun changeOrientation() {
        // Rescales the window's far corner by the new width-to-height ratio, then subtracts the
        // size to get the top-left again. E.g. turning 1080x1920 into 1920x1080 with width 360 and
        // x 720 gives (720+360)*1920/1080-360 = 1560, still on the right edge.
        win_params!!.x = (win_params!!.x + win_params!!.width) * manager!!.defaultDisplay.width / manager!!.defaultDisplay.height - win_params!!.width
        win_params!!.y = (win_params!!.y + win_params!!.height) * manager!!.defaultDisplay.height / manager!!.defaultDisplay.width - win_params!!
            .height
    }

    private fun updateView() {
        val width = manager!!.defaultDisplay.width
        val height = manager!!.defaultDisplay.height
        // width<height means portrait; a mismatch with isPortrait means the display turned since
        // the last update, so positions are rescaled before the flag is flipped.
        if (this.isPortrait != (width < height)) {
            changeOrientation()
            this.isPortrait = this.isPortrait.not()
        }

        // Clamps the window fully onto the screen before snapping.
        if (win_params!!.x < 0) {
            win_params!!.x = 0
        }
        if (win_params!!.y < 0) {
            win_params!!.y = 0
        }
        if (win_params!!.x > width - win_params!!.width) {
            win_params!!.x = width - win_params!!.width
        }
        if (win_params!!.y > height - win_params!!.height) {
            win_params!!.y = height - win_params!!.height
        }

        // Snaps horizontally to the nearer edge: with width 1080 and a 360 window the split is
        // 360, so x 400 goes to 720 and x 300 goes to 0; y keeps its clamped value.
        if (win_params!!.x >= (width - win_params!!.width) / 2) {
            win_params!!.x = width - win_params!!.width
        } else {
            win_params!!.x = 0
        }

        manager!!.updateViewLayout(ball, win_params)
    }

    private fun initSidebar(clickListener: View.OnClickListener?) {
        if (clickListener == null) {
            Log.e("FloatRocker", "点击事件未设定！")
            return
        }

        // Both sides are 120 times the density ratio, so a screen above 320 dpi (ratio 3.0) gets a
        // 360 px square window.
        val width = getDpFromDx(context, 120)
        val height = getDpFromDx(context, 120)

        manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // 创建ball视图，即游戏摇杆布局
        val inflater = LayoutInflater.from(context)
        ball = inflater.inflate(R.layout.float_rocker_layout, null)
        ball!!.setBackgroundColor(Color.TRANSPARENT)

        // Only the move handle gets the drag listener; the four direction buttons share the
        // caller's click listener, which receives the clicked view.
        val moveView = ball!!.findViewById<View>(R.id.float_rocker_move)
        moveView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                return touch(view, event)
            }
        })

        // 方向按钮事件
        ball!!.findViewById<View>(R.id.float_rocker_up).setOnClickListener(clickListener)
        ball!!.findViewById<View>(R.id.float_rocker_down).setOnClickListener(clickListener)
        ball!!.findViewById<View>(R.id.float_rocker_right).setOnClickListener(clickListener)
        ball!!.findViewById<View>(R.id.float_rocker_left).setOnClickListener(clickListener)

        win_params = WindowManager.LayoutParams()
        win_params!!.height = height
        win_params!!.width = width
        // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on; older versions use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            win_params!!.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            win_params!!.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }

        win_params!!.format = PixelFormat.TRANSPARENT
        // NOT_TOUCH_MODAL lets touches outside the window reach apps behind it, and NOT_FOCUSABLE
        // leaves key input with the underlying app.
        win_params!!.flags =
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        // LEFT|TOP gravity makes x and y offsets from the top-left corner, which the clamping and
        // snapping math relies on.
        win_params!!.gravity = Gravity.LEFT or Gravity.TOP
    }

    fun showSidebar(): Boolean {
        // On Android M and above, returns false without adding anything when overlay permission is
        // missing; earlier versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            showToast(context, "悬浮窗权限未开启!")
            return false
        }

        // The isShow guard keeps repeated calls from adding the view, registering the receiver or
        // scheduling the alarm a second time.
        if (!isShow) {
            // 加载摇杆布局
            manager!!.addView(ball, win_params)

            // 手机屏幕宽/高像素
            win_params!!.x = manager!!.defaultDisplay.width
            // x starts at the full display width; updateView clamps it to width minus the window
            // width, putting the window on the right edge with its top at half the height.
            win_params!!.y = manager!!.defaultDisplay.height / 2

            updateView()
            setShow(true)

            // 注册定时刷新位置的广播
            if (update_receiver == null) {
                // The receiver is created once and reused across show and hide cycles.
                update_receiver = FloatRockerReceiver(this)
            }
            val filter = IntentFilter()
            filter.addAction(ACTION_SIDEBAR_UPDATE)
            context.registerReceiver(update_receiver, filter)

            if (alarm_manager == null) {
                alarm_manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            }

            val intent = Intent(ACTION_SIDEBAR_UPDATE)
            update_pi = PendingIntent.getBroadcast(context, 0, intent, 0)
            // Trigger time 0 lies in the past, so the first broadcast fires at once and then every
            // second, waking the device; each broadcast re-snaps the window through the receiver.
            alarm_manager!!.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 1000L, update_pi)
        }
        return true
    }

    fun hideSidebar() {
        // Only acts while showing, so a second call after a long-press hide does nothing.
        if (isShow && manager != null && ball != null) {
            manager!!.removeView(ball)
            setShow(false)

            if (alarm_manager != null && update_pi != null) {
                alarm_manager!!.cancel(update_pi)
            }

            if (update_receiver != null) {
                context.unregisterReceiver(update_receiver)
            }
        }
    }

    private fun touch(view: View, event: MotionEvent): Boolean {
        // Saves the finger and window positions as the base for the whole drag.
        if (event.action == MotionEvent.ACTION_DOWN) {
            isMove = false
            touch_down = true
            eventX = event.rawX
            eventY = event.rawY
            viewX = win_params!!.x
            viewY = win_params!!.y
            return true
        }
        if (event.action == MotionEvent.ACTION_MOVE) {
            // Either axis must pass 10 px before this counts as a drag. Smaller jitter still moves
            // the window but is treated as a tap or hold on release.
            if (Math.abs(event.rawX - eventX) > 10 || Math.abs(event.rawY - eventY) > 10) {
                isMove = true
            }
            // E.g. down at rawX 500 with viewX 720, then a move to 450, gives x 670.
            val newX = (event.rawX - eventX).toInt() + viewX
            val newY = (event.rawY - eventY).toInt() + viewY

            win_params!!.x = newX
            win_params!!.y = newY

            // Clamped to the screen but not snapped; snapping waits for ACTION_UP or the timer.
            if (win_params!!.x < 0) {
                win_params!!.x = 0
            }
            if (win_params!!.y < 0) {
                win_params!!.y = 0
            }
            if (win_params!!.x > manager!!.defaultDisplay.width - win_params!!
                    .width) {
                win_params!!.x = manager!!.defaultDisplay.width - win_params!!
                    .width
            }
            if (win_params!!.y > manager!!.defaultDisplay.height - win_params!!.height) {
                win_params!!.y = manager!!.defaultDisplay.height - win_params!!
                    .height
            }

            manager!!.updateViewLayout(ball, win_params)
            return true
        }
        if (event.action == MotionEvent.ACTION_UP) {
            touch_down = false
            // 判断是否是移动
            return if (isMove) {
                updateView()
                true
            } else if (event.eventTime - event.downTime > 1000) {
                // 长按超过一定时间，关闭摇杆
                hideSidebar()
                // 停止消息向下传递
                true
            } else {
                updateView()
                // 传递事件..
                false
            }
        }
        // Other actions are consumed with no change to state.
        return true
    }

    /**
     * Bridges each alarm broadcast to updateView on the rocker it was given, reading that
     * instance's isShow and touch_down.
     */
    inner class FloatRockerReceiver(private val sidebar: FloatRocker) :
        BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_SIDEBAR_UPDATE) {
                // 注销广播
                if (!sidebar.isShow) {
                    context.unregisterReceiver(this)
                    return
                }

                // 触摸中不刷新位置
                if (sidebar.touch_down) {
                    return
                }

                // 自动吸附屏幕边缘
                sidebar.updateView()
            }
        }
    }

    companion object {
        /**
         * Shared by the receiver's filter and the alarm's intent, so the two always match.
         */
        val ACTION_SIDEBAR_UPDATE = "com.lantevel.floatrocker.UpdateAction"

        private fun getDpFromDx(context: Context, dx: Int): Int {
            return (dx * getDpRatio(context)).toInt()
        }

        /**
         * Maps densityDpi to a factor: up to 120 gives 0.75, up to 160 gives 1.0, up to 240 gives
         * 1.5, up to 320 gives 2.0, and higher gives 3.0; e.g. 280 dpi gives 2.0.
         */
        private fun getDpRatio(context: Context): Float {
            val densityDpi = getDensityDpi(context)
            var ratio = 3.0f
            if (densityDpi <= 120) {
                ratio = 0.75f
            } else if (densityDpi <= 160) {
                ratio = 1.0f
            } else if (densityDpi <= 240) {
                ratio = 1.5f
            } else if (densityDpi <= 320) {
                ratio = 2.0f
            }
            return ratio
        }

        private fun getDensityDpi(context: Context): Int {
            // Reads densityDpi from the default display's metrics through the application
            // context's window manager.
            val manager =
                context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = manager.defaultDisplay
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            return metrics.densityDpi
        }
    }
}
