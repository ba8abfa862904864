/*
 * Drives FloatRocker, a floating control added to the window manager as an overlay. The shadow
 * window manager's view list shows whether the control is on screen. Clicks on its four direction
 * buttons reach the listener given at construction. Touches on its move handle drag it, dock it to
 * a side on release, or hide it after a long press.
 */
package com.pelrovo.core.widget

import android.content.Context
import android.view.MotionEvent
import android.view.MotionEvent.*
import android.view.View
import android.view.WindowManager
import com.pelrovo.core.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatRockerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * A getter, so each read gives the current list of added views.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(wm).views
    private val clicked = ArrayList<Int>()
    private val rocker = FloatRocker(app, View.OnClickListener { clicked.add(it.id) })

    /**
     * Each event gets the given time, so an up at 1500 after a down at 0 is a 1.5 s press.
     */
    private fun View.touch(action: Int, x: Float, y: Float, time: Long = 0) =
            dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0))

    @Test
    fun withoutOverlayPermissionNothingShows() {
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(rocker.showSidebar())
        assertEquals("悬浮窗权限未开启!", ShadowToast.getTextOfLatestToast())
        assertTrue(windows.isEmpty())
    }

    @Test
    fun showClickDragSnapAndLongPressHide() {
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(rocker.showSidebar())
        val ball = windows.single()
        val params = ball.layoutParams as WindowManager.LayoutParams
        val maxX = wm.defaultDisplay.width - params.width
        val maxY = wm.defaultDisplay.height - params.height
        // The control first appears at the right edge, screen width less its own width.
        assertEquals(maxX, params.x)

        val buttons = listOf(R.id.float_rocker_up, R.id.float_rocker_down, R.id.float_rocker_left, R.id.float_rocker_right)
        buttons.forEach { ball.findViewById<View>(it)!!.performClick() }
        assertEquals(buttons, clicked)

        // a drag moves it within the screen; release docks it to the nearer side
        val move = ball.findViewById<View>(R.id.float_rocker_move)!!
        val y0 = params.y
        move.touch(ACTION_DOWN, 100f, 100f)
        // The finger moves by 20 - maxX/2 in x and -20 in y, so x goes from maxX to maxX/2 + 20
        // and y rises by 20.
        move.touch(ACTION_MOVE, 120f - maxX / 2, 80f)
        assertEquals(maxX / 2 + 20 to y0 - 20, params.x to params.y)
        // Released just right of the middle, it is nearer the right side and docks back at maxX.
        move.touch(ACTION_UP, 120f - maxX / 2, 80f)
        assertEquals(maxX, params.x)
        move.touch(ACTION_DOWN, 100f, 100f)
        // A huge move is clamped to the screen, x at 0 and y at maxY.
        move.touch(ACTION_MOVE, -5000f, 5000f)
        assertEquals(0 to maxY, params.x to params.y)

        // a slow drag along one axis is a drag, not a long press
        move.touch(ACTION_DOWN, 100f, 100f)
        move.touch(ACTION_MOVE, 300f, 100f)
        move.touch(ACTION_UP, 300f, 100f, 1500)
        assertTrue(rocker.isShow)

        // a long press without moving hides it; a second hide does nothing
        move.touch(ACTION_DOWN, 10f, 10f)
        move.touch(ACTION_UP, 10f, 10f, 1500)
        assertFalse(rocker.isShow)
        assertTrue(windows.isEmpty())
        rocker.hideSidebar()
    }
}
