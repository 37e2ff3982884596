/*
 * RecyclerView for the meeting video grid that adds one method, which forwards itself and the
 * online count to the module's checkRenderListAnim helper.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.detail.checkRenderListAnim

/**
 * 会中视频宫格列表，按页横向滑动
 */
class AMUIPageRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Item animations are off in very large meetings.
     */
    fun checkRenderListAnim(onlineCount: Int) {
        checkRenderListAnim(this, onlineCount)
    }
}
