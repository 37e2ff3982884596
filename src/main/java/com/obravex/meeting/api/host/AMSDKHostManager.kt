/*
 * Host-side meeting control: locking, co-host management, permission requests and checks, and
 * reading or writing meeting-wide and per-member permissions. Every method except hasHostJoined
 * and setHostCallBack returns nothing and reports its outcome through a callback argument. Changes
 * made by others arrive instead on the listener set with setHostCallBack.
 */
package com.obravex.meeting.api.host

import com.obravex.meeting.api.AMSDKActionCallBack

/**
 * Members are identified by a uuid string. Only requestPermission accepts a null callback. The two
 * setClientPermission overloads differ in scope: one replaces a member's whole
 * AMSDKClientPermission, and the other grants or revokes a single AMSDKPermission.
 */
interface AMSDKHostManager {
    /**
     * 锁定会议。
     * 当调用此接口锁定会议后，新入会成员无法成功入会，默认主持人和联席主持人。
     * 该接口只能由主持人或联席主持人操作，操作人指当前登录账号，否则会报错。
     */
    fun lockMeeting(callBack: AMSDKActionCallBack)

    /**
     * 解锁会议。
     * 该接口只能由主持人或联席主持人操作，操作人指当前登录账号，否则会报错。
     */
    fun unlockMeeting(callBack: AMSDKActionCallBack)

    /**
     * 设置主持人接口只能由当前主持人调用。
     */
    fun makeCoHost(memberUuid: String, callBack: AMSDKActionCallBack)

    /**
     * 移除主持人
     * 接口只能由当前主持人调用，只能删除联席主持人。
     */
    fun removeCoHost(clientUuid: String, callBack: AMSDKActionCallBack)

    //region host权限相关方法
    /**
     * 设置host 相关信息监听器.
     */
    fun setHostCallBack(callBack: AMSDKHostCallBack)

    /**
     * 根据 【AMSDKPermission】 请求相关权限
     */
    fun requestPermission(permission: AMSDKPermission, callBack: AMSDKActionCallBack?)

    /**
     * 判断会议中是否存在Host权限
     */
    fun hasHostJoined(): Boolean

    /**
     * 获取会议权限详情：
     * 是否允许成员共享屏幕、标注等等
     */
    fun getMeetingPermission(callBack: AMSDKMeetingPermissionCallBack)

    /**
     * 设置会议权限:
     * 设置是否允许成员共享屏幕、标注等等
     */
    fun setMeetingPermission(permission: AMSDKPermission, granted: Boolean, callBack: AMSDKActionCallBack)

    /**
     * 获取成员权限
     *
     * @param clientUuid
     */
    fun getClientPermission(clientUuid: String, callBack: AMSDKClientPermissionCallBack)

    /**
     * 设置单个成员权限:
     * 设置允许成员发言、共享屏幕、标注等等
     */
    fun setClientPermission(clientUuid: String, permission: AMSDKClientPermission, callBack: AMSDKActionCallBack)

    /**
     * 设置单个成员权限:
     * 设置允许成员发言、共享屏幕、标注等等
     */
    fun setClientPermission(clientUuid: String, permission: AMSDKPermission, granted: Boolean, callBack: AMSDKActionCallBack)

    /**
     * 检查用户权限
     */
    fun checkClientPermission(permission: AMSDKPermission, callBack: AMSDKPermissionCheckCallBack)
}
