/*
 * Immutable entry for a member operation menu. Unless set, configValue is false and the spacing is
 * 10 dp.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import androidx.annotation.ColorRes
import androidx.annotation.Dimension
import androidx.annotation.IdRes

class AMUIOperateMenu(
        @IdRes val menuId: Int,
        val title: String,
        @ColorRes val titleColor: Int,
        val menuType: AMUIOperateMenuType,
        val configValue: Boolean = false,
        @Dimension(unit = Dimension.DP) val spaceHeightDp: Int = 10,
)
