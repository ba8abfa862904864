/*
 * Main-screen base that wraps subclass content in a navigation drawer. After BaseMainActivity's
 * setup, it swaps the up icon for a menu icon and inflates the drawer layout. Home opens the
 * drawer instead of finishing, and Back closes an open drawer before the exit dialog can show.
 * setContainer adds views to the drawer's content frame and must run after onCreate, because that
 * frame exists only once the layout is set.
 */
package com.pelrovo.core.activity

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import com.pelrovo.core.R

abstract class BaseDrawerActivity : BaseMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.supportActionBar?.let { it.setHomeAsUpIndicator(R.drawable.menu_icon) }
        this.setContentView(R.layout.activity_base_drawer)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val dl = this.findViewById<DrawerLayout>(R.id.base_drawerlayout)
                val nv = this.findViewById<NavigationView>(R.id.base_navigation_menu)
                dl.openDrawer(nv)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(code: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (code == KeyEvent.KEYCODE_BACK) {
                val nv = this.findViewById<NavigationView>(R.id.base_navigation_menu)
                // isShown is true only while the navigation view is visible on screen, so Back
                // with the drawer closed falls through to the exit dialog.
                if (nv.isShown) {
                    val dl = this.findViewById<DrawerLayout>(R.id.base_drawerlayout)
                    dl.closeDrawer(this.findViewById<NavigationView>(R.id.base_navigation_menu))
                    return true
                }
            }
        }
        return super.onKeyDown(code, event)
    }


    fun getDrawerLayout(): DrawerLayout {
        return this.findViewById(R.id.base_drawerlayout)
    }

    fun getNavigationMenu(): NavigationView {
        return this.findViewById(R.id.base_navigation_menu)
    }

    fun setContainer(view: View) {
        val container = findViewById<FrameLayout>(R.id.base_navigation_container)
        container.addView(view)
    }

    fun setContainer(@LayoutRes viewId: Int) {
        // Inflating with a null parent drops the root's layout params, so addView gives the view
        // the frame's default params.
        this.setContainer(LayoutInflater.from(this).inflate(viewId, null))
    }

}
