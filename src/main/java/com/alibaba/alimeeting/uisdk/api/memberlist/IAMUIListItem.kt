package com.alibaba.alimeeting.uisdk.api.memberlist

/**
 * 成员列表中的一项：分栏标题或成员
 */
interface IAMUIListItem
