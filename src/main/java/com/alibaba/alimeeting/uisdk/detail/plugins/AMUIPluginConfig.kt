/*
 * Holds the mutable display state of one menu plugin, which updatePluginConfig fills in.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import com.alibaba.alimeeting.uisdk.R

/**
 * 会中更多插件的配置
 */
class AMUIPluginConfig {
    var badgeFlag = false
    var badge: String? = null
    var iconRes = -1
    var title: String = ""
    var titleColorRes = R.color.cloud_meeting_more_action_menu_title
    var enabled = true
}
