/*
 * A card holding a radio group of travel modes. Each mode is one bit flag. initMode shows the
 * buttons whose bits are set in a mask. When the user checks a button, the single flag for that
 * button goes to the listener set with setOnCheckChangeListener. The layout is inflated into the
 * card at construction.
 */
package com.pelrovo.mapcore

import android.content.Context
import android.support.annotation.IntDef
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

import com.pelrovo.baidumap.R

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class ModeSwitch : CardView {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        init()
    }

    /**
     * Source-only annotation that lets lint check that an annotated Int is one of these constants.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(MODE_SINGLE_POINT, MODE_WALK, MODE_BIKE, MODE_MOTOR, MODE_DRIVE, MODE_ALL)
    annotation class Modes

    private fun init() {
        View.inflate(context, R.layout.mode_layout, this)
        // The listener always receives a single flag, never MODE_ALL. Changes are dropped while no
        // listener is set.
        findViewById<RadioGroup>(R.id.mode_switch_group).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.mode_switch_place -> onCheckChangeListener?.invoke(MODE_SINGLE_POINT)
                R.id.mode_switch_walk -> onCheckChangeListener?.invoke(MODE_WALK)
                R.id.mode_switch_bike -> onCheckChangeListener?.invoke(MODE_BIKE)
                R.id.mode_switch_motor -> onCheckChangeListener?.invoke(MODE_MOTOR)
                R.id.mode_switch_car -> onCheckChangeListener?.invoke(MODE_DRIVE)
            }
        }
    }

    fun initMode(@Modes switchs: Int) {
        // Each button is shown only when its bit is set in the mask. For example, MODE_WALK or
        // MODE_DRIVE is 18, which shows walk and car and hides the rest, while MODE_ALL (31) shows
        // all five.
        findViewById<RadioButton>(R.id.mode_switch_place).show((switchs and MODE_SINGLE_POINT) == MODE_SINGLE_POINT)
        findViewById<RadioButton>(R.id.mode_switch_walk).show((switchs and MODE_WALK) == MODE_WALK)
        findViewById<RadioButton>(R.id.mode_switch_bike).show((switchs and MODE_BIKE) == MODE_BIKE)
        findViewById<RadioButton>(R.id.mode_switch_motor).show((switchs and MODE_MOTOR) == MODE_MOTOR)
        findViewById<RadioButton>(R.id.mode_switch_car).show((switchs and MODE_DRIVE) == MODE_DRIVE)
    }

    private var onCheckChangeListener: ((Int) -> Unit)? = null
    fun setOnCheckChangeListener(listener: (Int) -> Unit) {
        onCheckChangeListener = listener
    }

    companion object {
        /**
         * The flags are 1, 2, 4, 8 and 16, so they combine with or without overlap.
         */
        const val MODE_SINGLE_POINT = 1
        const val MODE_WALK = 1.shl(1)
        const val MODE_BIKE = 1.shl(2)
        const val MODE_MOTOR = 1.shl(3)
        const val MODE_DRIVE = 1.shl(4)
        const val MODE_ALL = MODE_WALK.or(MODE_BIKE).or(MODE_MOTOR).or(MODE_DRIVE).or(MODE_SINGLE_POINT)
    }
}
