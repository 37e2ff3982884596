/*
 * Orders permission apply sets by leastArriveTime, newest arrival first.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.host

/**
 * 权限申请按最近申请时间排序，新的在前
 */
class AMUIPermissionComparator : Comparator<AMUIPermissionApplySet> {
    /**
     * o2 is compared against o1, which reverses the ascending order.
     */
    override fun compare(o1: AMUIPermissionApplySet, o2: AMUIPermissionApplySet): Int =
        o2.leastArriveTime.compareTo(o1.leastArriveTime)
}
