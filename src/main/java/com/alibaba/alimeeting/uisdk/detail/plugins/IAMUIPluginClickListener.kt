package com.alibaba.alimeeting.uisdk.detail.plugins

import android.view.View

/**
 * 会中插件点击回调
 */
interface IAMUIPluginClickListener {
    /**
     * 插件被点击了
     */
    fun onPluginClicked(plugin: IAMUIActionPlugin,view: View)
}
