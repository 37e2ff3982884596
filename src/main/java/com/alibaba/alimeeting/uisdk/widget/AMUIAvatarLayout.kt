/*
 * Wraps the inflated avatar layout in a RelativeLayout and gives callers its avatarView child,
 * typed as Any.
 */
package com.alibaba.alimeeting.uisdk.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.alibaba.alimeeting.uisdk.R

class AMUIAvatarLayout @JvmOverloads constructor(
        context: Context,
        attr: AttributeSet? = null,
        defStyle :Int = 0
) : RelativeLayout(context,attr,defStyle) {

    init {
        // Because attachToRoot is true, the inflated content is added under this layout, so
        // contentView can find avatarView by id.
        LayoutInflater.from(context).inflate(R.layout.layout_cloud_meeting_avatar, this, true)
    }

    fun contentView() :Any {
        return findViewById<View>(R.id.avatarView);
    }
}
