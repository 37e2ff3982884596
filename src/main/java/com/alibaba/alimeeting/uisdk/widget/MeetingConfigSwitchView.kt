/*
 * Settings row with a title, an optional summary, a separator and a switch, set up from XML
 * attributes and updated through setters. The switch's own listener forwards each change to
 * checkChangeListener, so callers swap that field instead of touching the switch. setConfigChecked
 * uses this to change the state without a callback. setEnabled disables the switch and both texts
 * and dims the switch.
 */
package com.alibaba.alimeeting.uisdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.alibaba.alimeeting.uisdk.R

class MeetingConfigSwitchView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyleAttr :Int = 0
) : ConstraintLayout(context,attr,defStyleAttr) {

    /**
     * Forwarding target for switch changes; while it is null, changes reach no one.
     */
    private var checkChangeListener: CompoundButton.OnCheckedChangeListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_cloud_meeting_ui_config_setting, this, true)
        // All attributes are read before recycle, because the TypedArray must not be used after it
        // is returned.
        context.obtainStyledAttributes(attr, R.styleable.AMUIConfigSwitch).let {
            val showSeparator = it.getBoolean(R.styleable.AMUIConfigSwitch_meetingSwitchSeparator, false)
            val title = it.getString(R.styleable.AMUIConfigSwitch_meetingSwitchTitle)
            val summary = it.getString(R.styleable.AMUIConfigSwitch_meetingSwitchSummary)
            val textColor = it.getColorStateList(R.styleable.AMUIConfigSwitch_meetingTextColor)
            it.recycle()

            findViewById<TextView>(R.id.configTitle).text = title
            // A null or empty summary hides the summary view entirely (GONE rather than blank
            // text), leaving the title alone.
            if (summary.isNullOrEmpty()) {
                findViewById<TextView>(R.id.configSummary).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.configSummary).visibility = View.VISIBLE
                findViewById<TextView>(R.id.configSummary).text = summary
            }
            // One colour list applies to both texts; when it is absent, the layout's own colours
            // stay.
            textColor?.let {color->
                findViewById<TextView>(R.id.configTitle).setTextColor(color)
                findViewById<TextView>(R.id.configSummary).setTextColor(color)
            }

            if (showSeparator) {
                findViewById<View>(R.id.itemSeparator).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.itemSeparator).visibility = View.GONE
            }

            // Registered only once; the forwarder reads the field when the callback fires, so
            // later setCheckedChangeListener calls take effect without registering again.
            findViewById<SwitchCompat>(R.id.configSwitch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                    checkChangeListener?.onCheckedChanged(button, isChecked)

                }

            })
        }
    }


    fun setCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        checkChangeListener = listener
    }

    fun setTitle(title:String) {
        findViewById<TextView>(R.id.configTitle).text = title
    }

    /**
     * Resolves the string resource id through the view's context.
     */
    fun setTitle(res:Int) {
        setTitle(context.getString(res))
    }

    fun setTitleTextColor(color:Int) {
        findViewById<TextView>(R.id.configTitle).setTextColor(color)
    }

    fun setTitleAlpha(alpha:Float) {
        findViewById<TextView>(R.id.configTitle).setAlpha(alpha)
    }

    /**
     * A disabled switch is drawn at 40% alpha and an enabled one at full; the title's alpha is
     * left to setTitleAlpha.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        findViewById<SwitchCompat>(R.id.configSwitch).setEnabled(enabled)
        findViewById<TextView>(R.id.configTitle).setEnabled(enabled)
        findViewById<TextView>(R.id.configSummary).setEnabled(enabled)
        if(enabled){
            findViewById<SwitchCompat>(R.id.configSwitch).setAlpha(1.0f)
        }else{
            findViewById<SwitchCompat>(R.id.configSwitch).setAlpha(0.4f)
        }
    }

    /**
     * resumeListener true lets the change reach the listener. By default the field is nulled while
     * setChecked runs, so setConfigChecked(true) updates the switch without calling the caller's
     * listener.
     */
    fun setConfigChecked(isChecked: Boolean,resumeListener:Boolean = false) {
        if(resumeListener){
            findViewById<SwitchCompat>(R.id.configSwitch).setChecked(isChecked)
        }else{
            val listener = checkChangeListener
            checkChangeListener = null
            findViewById<SwitchCompat>(R.id.configSwitch).setChecked(isChecked)
            // keep a listener set during setChecked, otherwise restore the previous one
            checkChangeListener = checkChangeListener ?: listener
        }
    }

    /**
     * Reads the switch's current checked state directly from the view.
     */
    fun configChecked() = findViewById<SwitchCompat>(R.id.configSwitch).isChecked
}
