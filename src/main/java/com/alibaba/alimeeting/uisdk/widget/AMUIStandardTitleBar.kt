/*
 * Inflates a back button and a title into this layout; the title is read once from the view's
 * android:text, and a back click reaches the listener from setOnActionListener as ACTION_BACK.
 */
package com.alibaba.alimeeting.uisdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R

/**
 * 标准标题栏：返回按钮和标题，标题取自布局的 android:text
 */
class AMUIStandardTitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    companion object {
        const val ACTION_BACK = 1
    }

    interface OnActionListener {
        fun onActionClicked(v: View?, action: Int)
    }

    private var actionListener: OnActionListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_cloud_meeting_standard_title_bar, this, true)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AMUIStandardTitleBar)
        // Without android:text, getText returns null and the title shows empty.
        findViewById<TextView>(R.id.titleBarTitle).text = typedArray.getText(R.styleable.AMUIStandardTitleBar_android_text)
        typedArray.recycle()
        // The listener is read at click time, so one set after inflation still gets clicks; with
        // none set the click is dropped.
        findViewById<View>(R.id.titleBarBack).setOnClickListener {
            actionListener?.onActionClicked(it, ACTION_BACK)
        }
    }

    fun setOnActionListener(listener: OnActionListener?) {
        actionListener = listener
    }
}
