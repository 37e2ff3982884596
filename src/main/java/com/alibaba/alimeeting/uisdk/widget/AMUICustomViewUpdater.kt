/*
 * Callback that lets callers restyle a member tab view, given that tab's index.
 */
package com.alibaba.alimeeting.uisdk.widget

import com.alibaba.alimeeting.uisdk.detail.widget.AMUIMemberListTabItemView

interface AMUICustomViewUpdater {
    fun updateView(index: Int, view: AMUIMemberListTabItemView)
}
