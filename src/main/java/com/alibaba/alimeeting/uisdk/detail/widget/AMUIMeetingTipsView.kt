/*
 * Shows up to two tip rows, each hidden until its show method sets the title text, makes the row
 * visible and attaches a click listener. Row visibility is the only state kept: the hide methods
 * reset it and the showing checks read it back. While attached to a window, the view observes the
 * shared screen orientation LiveData and recomputes the first title's maximum width on each
 * change. The observer is registered on attach and removed on detach.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.utils.toPx

class AMUIMeetingTipsView : LinearLayout {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Inflating with attachToRoot true makes the layout's views children of this view, which
        // every findViewById call here relies on.
        LayoutInflater.from(context).inflate(R.layout.layout_cloud_meeting_tips, this, true)
        orientation = VERTICAL
        setPadding(24.toPx(context), 0, 24.toPx(context), 0)

        // Both rows start gone, so both showing checks return false until a show method runs.
        findViewById<LinearLayout>(R.id.tipsLayout1).visibility = View.GONE
        findViewById<LinearLayout>(R.id.tipsLayout2).visibility = View.GONE
    }

    fun showTips1(tips: String, listener: OnClickListener) {
        findViewById<LinearLayout>(R.id.tipsLayout1).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tips1Title).text = tips
        // In the first row only the indicator icon takes the click, while in the second row the
        // whole row does.
        findViewById<ImageView>(R.id.tips1Indicator).setOnClickListener(listener)
    }

    fun showTips2(tips: String, listener: OnClickListener) {
        findViewById<LinearLayout>(R.id.tipsLayout2).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tips2Title).text = tips
        findViewById<LinearLayout>(R.id.tipsLayout2).setOnClickListener(listener)
    }

    fun hideTips1() {
        findViewById<LinearLayout>(R.id.tipsLayout1).visibility = View.GONE
    }

    fun hideTips2() {
        findViewById<LinearLayout>(R.id.tipsLayout2).visibility = View.GONE
    }

    fun isTips1Showing(): Boolean {
        return findViewById<LinearLayout>(R.id.tipsLayout1).visibility == View.VISIBLE
    }

    fun isTips2Showing(): Boolean {
        return findViewById<LinearLayout>(R.id.tipsLayout2).visibility == View.VISIBLE
    }

    /**
     * Non-null only between attach and detach.
     */
    private var orientationMonitor: Observer<Boolean>? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        checkOrientationMonitor()
    }

    private fun checkOrientationMonitor() {
        // Returning early keeps a repeated attach from adding a second observer.
        if (orientationMonitor != null) return
        orientationMonitor = orientationMonitor ?: Observer<Boolean> {
            updateTipsLayoutParams()
        }.apply {
            // observeForever ignores lifecycles and delivers the current value if one is set, so
            // the width is computed on attach, and the observer stays until it is removed on
            // detach.
            AMUISessionManager.screenOrientationLiveData.observeForever(this)
        }
    }

    // Limits the first title's width to the space left on screen beside the indicator
    private fun updateTipsLayoutParams() {
        // Screen height is used in landscape and screen width otherwise. For example, with width
        // 1080 and the two toPx values at 144 and 48, 888 remains before the indicator and row
        // spacing are subtracted. The LayoutParams casts require the indicator to sit in a
        // LinearLayout.
        val useWidth = AMUISessionManager.run {
            if (isScreenLand()) screenHeight else screenWidth
        } - 48.toPx(context) - 16.toPx(context) -
                (findViewById<ImageView>(R.id.tips1Indicator).layoutParams as LayoutParams).marginStart -
                (findViewById<ImageView>(R.id.tips1Indicator).layoutParams as LayoutParams).marginEnd -
                findViewById<ImageView>(R.id.tips1Indicator).paddingStart -
                findViewById<ImageView>(R.id.tips1Indicator).paddingEnd -
                findViewById<LinearLayout>(R.id.tipsLayout1).paddingStart -
                findViewById<LinearLayout>(R.id.tipsLayout1).paddingEnd

        // Only the first title is limited; the second title keeps its layout width.
        findViewById<TextView>(R.id.tips1Title).maxWidth = useWidth
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removing the observer stops the shared LiveData from holding this view, and nulling it
        // lets the next attach register again.
        orientationMonitor?.let {
            AMUISessionManager.screenOrientationLiveData.removeObserver(it)
        }
        orientationMonitor = null
    }
}
