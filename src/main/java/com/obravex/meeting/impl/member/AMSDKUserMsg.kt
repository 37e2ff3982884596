/*
 * Carries one member's update data as a model, with defaults so that callers pass only uuid,
 * memberType and roomType. Most text fields default to empty strings, while the profile fields
 * (department, avatar, job description, attribute JSON) default to null. The companion object
 * defines integer codes for kinds of member-list events, and msgToString turns a code into its
 * name for logging. toString prints only identity fields, which keeps contact details and
 * attribute JSON out of log lines.
 */
package com.obravex.meeting.impl.member

import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.host.AMSDKPermissionEntity
import com.obravex.meeting.impl.status.AMSDKCallState

/**
 * 会议成员更新数据model
 */
 class AMSDKUserMsg(
    /**
     * 用户 UUID
     * ATTENTION: !! 用户的 uuid 是唯一识别用户的标识 !!
     */
    val uuid: String,
    /**
     * 名称
     */
    val displayName: String? = "",
    /**
     * AMSDKMemberType
     */
    val memberType: AMSDKMemberType,
    val roomType: String,
    val screenCode: String? = "",
    /**
     * 用工Id
     */
    val empId: String? = "",
    /**
     * 电话分机号
     */
    val extensionPhone: String = "",
    /**
     * 手机号码
     */
    val cellPhone: String = "",
    /**
     * 邮箱
     */
    val email: String? = "",
    /**
     *  房间ID
     */
    val roomId: String? = "",
    /**
     * 是否正在拨号
     */
     val ringing: Boolean = false,
    /**
     * 搜索接口返回的部门名称
     */
    val deptName: String? = null,
    /**
     * 部门名称分割 : 前后部门
     */
    val deptNameSplit: String? = null,
    /**
     * 用户头像 URL
     */
    val avatarUrl: String? = null,
    /**
     * 搜索接口返回的工作描述
     */
    val jobDesc: String? = null,
    /**
     * 额外属性json格式
     */
    val originalJsonStr: String? = null,
    val newUUID: String? ="",
    val masterFlag: Boolean = false,
    val createFlag: Boolean = false,
    val privilege: AMSDKPermissionEntity? = null,
    val callState: AMSDKCallState? = null,
) {

    /**
     * The event codes run from 0 to 7 without gaps; msgToString must get a new branch whenever a
     * code is added, or the new code prints as invalid.
     */
    companion object {
        /**
         * 新成员加入或信息更新
         */
        const val INIT = 0

        /**
         * 有成员被踢
         */
        const val KICK = 1

        /**
         * 添加新的成员
         */
        const val ADD_MEMBER = 2

        /**
         * 移除成员
         */
        const val REMOVE_MEMBER = 3

        /**
         * 主会场变更了
         */
        const val MAIN_SPEAKER_CHANGE = 4

        /**
         * 某个用户呼叫状态变化
         */
        const val RINGING = 5

        /**
         * 收到初始化时候的拉取参会人列表通知
         */
        const val INIT_NOTIFY = 6

        /***
         * 发送了获取与会人列表的指令
         */
        const val CHECK_MEMBER_LIST = 7

        /**
         * Unknown codes still give readable text: msgToString(3) returns "REMOVE_MEMBER" and
         * msgToString(9) returns "INVALID_TYPE(9)".
         */
        fun msgToString(type: Int) = when (type) {
            INIT -> "INIT"
            KICK -> "KICK"
            ADD_MEMBER -> "ADD_MEMBER"
            REMOVE_MEMBER -> "REMOVE_MEMBER"
            MAIN_SPEAKER_CHANGE -> "MAIN_SPEAKER_CHANGE"
            RINGING -> "RINGING"
            INIT_NOTIFY -> "INIT_NOTIFY"
            CHECK_MEMBER_LIST -> "CHECK_MEMBER_LIST"
            else -> {
                "INVALID_TYPE($type)"
            }
        }
    }

    /**
     * Phone numbers, email and privilege data are deliberately left out of this string.
     */
    override fun toString(): String {
        return "AMSDKUserMsg(uuid='$uuid', displayName=$displayName, memberType=$memberType, roomType=$roomType)"
    }


}
