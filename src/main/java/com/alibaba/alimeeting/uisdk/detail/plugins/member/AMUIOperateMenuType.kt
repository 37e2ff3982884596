/*
 * Row kinds that the member operate menu can build.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

/**
 * 成员操作菜单项类型：文字、开关、间隔
 */
enum class AMUIOperateMenuType {
    TYPE_TEXT,
    TYPE_CONFIG_SWITCH,
    TYPE_SPACE
}
