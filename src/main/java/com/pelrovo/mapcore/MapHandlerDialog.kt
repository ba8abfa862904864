/*
 * Builds a map action panel from one inflated layout and shows it as the content of an indefinite
 * Snackbar. Each constructor inflates the layout and then sets up one of two modes. The place mode
 * shows the point actions allowed by the current ModeSwitch mode. The route mode offers up to
 * three route choices and a confirm button. show swaps the Snackbar's own content for the layout
 * and keeps the Snackbar, so the confirm button can dismiss it.
 */
package com.pelrovo.mapcore

import android.content.Context
import android.graphics.Color
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.pelrovo.baidumap.R

class MapHandlerDialog {

    /**
     * Place mode: one listener serves all six action buttons, so the caller must tell them apart
     * by view id.
     */
    constructor(context: Context, mode: Int, routeStart: Boolean, onClickListener: View.OnClickListener) {
        layout = getView(context)
        showPlacelayout(mode, routeStart, onClickListener)
    }

    constructor(context: Context, routeCount: Int, routeListener: (Int) -> Unit, routeConfirmListener: () -> Unit) {
        layout = getView(context)
        showRouteLayout(routeCount, routeListener, routeConfirmListener)
    }

    /**
     * Each constructor sets this before calling a show method, because those methods read it and a
     * lateinit property throws if read before it is set.
     */
    lateinit var layout: View
    /**
     * Stays null until show gets a non-null parent; until then the confirm button's dismiss does
     * nothing.
     */
    var snackbar: Snackbar? = null

    fun getView(activity: Context): View {
        // Inflating with a null root means the layout's root layout_ attributes are not applied;
        // show later adds the view straight into the Snackbar.
        return LayoutInflater.from(activity).inflate(R.layout.map_handler_dialog, null)
    }

    fun showRouteLayout(routeCount: Int, routeListener: (Int) -> Unit, routeConfirmListener: () -> Unit) {
        layout.findViewById<LinearLayout>(R.id.map_location_handle_dialog_place_layout).visibility = View.GONE
        layout.findViewById<LinearLayout>(R.id.map_location_handle_dialog_route_layout).visibility = View.VISIBLE
        // Turns the checked button into a zero-based route index, so route1 gives 0 and route3
        // gives 2; any other id is ignored.
        layout.findViewById<RadioGroup>(R.id.map_location_handle_dialog_route_group).setOnCheckedChangeListener { radioGroup, checkedId ->
            if (checkedId == R.id.map_location_handle_dialog_route1) {
                routeListener.invoke(0)
            } else if (checkedId == R.id.map_location_handle_dialog_route2) {
                routeListener.invoke(1)
            } else if (checkedId == R.id.map_location_handle_dialog_route3) {
                routeListener.invoke(2)
            }
        }
        layout.findViewById<TextView>(R.id.map_location_handle_dialog_confirm).setOnClickListener {
            // The confirm callback runs before the panel is dismissed.
            routeConfirmListener.invoke()
            snackbar?.dismiss()
        }
        // Example: routeCount 2 hides only route3, and routeCount 1 hides route2 and route3.
        // INVISIBLE keeps their space, and route1 stays visible even at 0.
        if (routeCount < 2) {
            layout.findViewById<RadioButton>(R.id.map_location_handle_dialog_route2).visibility = View.INVISIBLE
        }
        if (routeCount < 3) {
            layout.findViewById<RadioButton>(R.id.map_location_handle_dialog_route3).visibility = View.INVISIBLE
        }
    }

    fun showPlacelayout(mode: Int, routeStart: Boolean, listener: View.OnClickListener) {
        layout.findViewById<LinearLayout>(R.id.map_location_handle_dialog_place_layout).visibility = View.VISIBLE
        layout.findViewById<LinearLayout>(R.id.map_location_handle_dialog_route_layout).visibility = View.GONE
        layout.findViewById<TextView>(R.id.map_location_handle_dialog_add).setOnClickListener(listener)
        layout.findViewById<TextView>(R.id.map_location_handle_dialog_start).setOnClickListener(listener)
        layout.findViewById<TextView>(R.id.map_location_handle_dialog_end).setOnClickListener(listener)
        layout.findViewById<TextView>(R.id.map_location_handle_dialog_pick).setOnClickListener(listener)
        layout.findViewById<TextView>(R.id.map_location_handle_dialog_nearby).setOnClickListener(listener)
        layout.findViewById<TextView>(R.id.map_location_handle_dialog_favorite).setOnClickListener(listener)

        // The branches run in priority order: single-point mode wins over routeStart, and
        // routeStart wins over drive mode. So drive mode with routeStart true shows only start.
        // Nearby and favorite are never hidden here.
        if (mode == ModeSwitch.MODE_SINGLE_POINT) {
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_add).visibility = View.GONE
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_start).visibility = View.GONE
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_end).visibility = View.GONE
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_pick).visibility = View.VISIBLE
        } else if (routeStart) {
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_add).visibility = View.GONE
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_start).visibility = View.VISIBLE
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_end).visibility = View.GONE
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_pick).visibility = View.GONE
        } else if (mode == ModeSwitch.MODE_DRIVE) {
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_add).visibility = View.VISIBLE
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_start).visibility = View.GONE
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_end).visibility = View.VISIBLE
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_pick).visibility = View.GONE
        } else {
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_add).visibility = View.GONE
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_start).visibility = View.GONE
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_end).visibility = View.VISIBLE
            layout.findViewById<TextView>(R.id.map_location_handle_dialog_pick).visibility = View.GONE
        }
    }

    fun show(parent: View?): Snackbar? {
        if (parent != null) {
            // The Snackbar gets empty text because its default views are removed below and
            // replaced by the layout.
            snackbar = Snackbar.make(parent, "", Snackbar.LENGTH_INDEFINITE)
            snackbar?.let {
                val group = it.view as ViewGroup
                // Zero padding and a transparent background let the inflated layout fill the
                // Snackbar without its default styling.
                group.setPadding(0, 0, 0, 0)
                group.setBackgroundColor(Color.TRANSPARENT)
                group.removeAllViews()
                group.addView(layout)
                it.show()
            }
        }
        // When parent is null, nothing is shown and the Snackbar from an earlier call, or null, is
        // returned.
        return snackbar
    }
}
