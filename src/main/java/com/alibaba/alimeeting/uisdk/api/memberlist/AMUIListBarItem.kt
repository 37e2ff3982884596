/*
 * Marks a group header row in the member list by the row type it holds; the type, such as online
 * or offline, is read back through getItemViewType.
 */
package com.alibaba.alimeeting.uisdk.api.memberlist

/**
 * 列表Bar条目，用于成员列表的分组展示。
 * @see IAMUIListItem
 */
class AMUIListBarItem(
    /**
     * 表示列表Item的类型，配合[com.alibaba.alimeeting.uisdk.api.memberlist.IAMUIMemberListController]中的
     * [com.alibaba.alimeeting.uisdk.api.memberlist.IAMUIMemberListController.VIEW_TYPE_BAR_ONLINE]、
     * [com.alibaba.alimeeting.uisdk.api.memberlist.IAMUIMemberListController.VIEW_TYPE_BAR_OFFLINE]等类型使用
     */
    private val itemViewType: Int
) : IAMUIListItem {
    /**
     * Returns the type fixed at construction, so one instance always shows the same kind of bar.
     */
    fun getItemViewType() = itemViewType
}
