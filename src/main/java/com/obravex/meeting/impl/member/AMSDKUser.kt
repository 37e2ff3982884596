/*
 * Holds one meeting participant's identity, contact and profile fields, plus a thread-safe list of
 * that participant's devices and an optional JSON string of extra attributes. Equality and hashing
 * both rest on memberType, roomType and uuid, so two instances with different names or devices
 * still count as the same user. getDeviceByType looks a device up by type and can retype a spare
 * unknown device to fill the request. getAttribute parses the attribute JSON on first use and
 * reuses the parsed object afterwards.
 */
package com.obravex.meeting.impl.member

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.obravex.meeting.impl.AMSDKMemberType
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.utils.AMSDKProguardKeep
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 会议成员
 */
open class AMSDKUser(
    /**
     * 用户 UUID
     * ATTENTION: !! 用户的 uuid 是唯一识别用户的标识 !!
     */
    val uuid: String,
    /**
     * 名称
     */
    val name: String?,
    /**
     * 用工Id
     */
    val userId: String?,
    /**
     * AMSDKMemberType
     */
    val memberType: AMSDKMemberType,
    val roomType: String,
    val screenCode: String?,
    val roomId: String?,
    /**
     * 电话分机号
     */
    val extensionPhone: String,
    /**
     * 手机号码
     */
    val cellPhone: String,
    /**
     * 搜索接口返回的部门名称
     */
    val deptName: String?,
    /**
     * 部门名称分割 : 前后部门
     */
    val deptNameSplit: String?,
    /**
     * 搜索接口返回的工作描述
     */
    val jobDesc: String?,
    /**
     * 用户头像 URL
     */
    val avatarUrl: String?,
    /**
     * 额外属性json格式
     */
    val originalJsonStr: String?,
    /***
     * 用户邮箱
     */
    val email: String?

) : AMSDKProguardKeep {
    /**
     * Parsed form of originalJsonStr, filled lazily by getAttribute; it stays null while
     * originalJsonStr is null.
     */
    private var jsonObj: JSONObject? = null
    /**
     * CopyOnWriteArrayList lets find and toString iterate while other threads add or remove
     * devices.
     */
    internal val deviceList: CopyOnWriteArrayList<AMSDKMeetingDevice> = CopyOnWriteArrayList()

    private val LOG_TAG: String = "AMSDKUser"


    /**
     * 通过设备类型查找设备
     * 如果没有查找到，就取类型为 3 的设备并将其类型改为 deviceType
     */
    internal fun getDeviceByType(deviceType: Int, phoneNum: String?): AMSDKMeetingDevice? {
        var meetingDevice: AMSDKMeetingDevice? = null
        // An exact type match is preferred; the fallback runs only when no device has the
        // requested type.
        deviceList.find {
            it.deviceType == deviceType
        }?.let {
            meetingDevice = it
            return@let
        } ?: kotlin.run {
            // The fallback changes the stored device itself. With types [1, DEVICE_UNKNOWN],
            // asking for 2 returns the unknown device retyped to 2, so later lookups for 2 match
            // it directly.
            meetingDevice = deviceList.find {
                it.deviceType == AMSDKMeetingDevice.DEVICE_UNKNOWN
            }
            meetingDevice?.deviceType = deviceType
        }
        return meetingDevice
    }

    /**
     * memberType、roomType 和 uuid 都相同时视为同一用户
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AMSDKUser) return false
        return if (memberType != other.memberType) {
            false
        } else {
            roomType == other.roomType && uuid == other.uuid
        }
    }

    /**
     * Uses the same three fields that equals compares, so equal users always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + memberType.ordinal
        result = 31 * result + roomType.hashCode()
        return result
    }

    override fun toString(): String {
        return "User(uuid='$uuid', displayName=$name, deviceList=${deviceList})"
    }

    /**
     * 获取额外属性
     */
    fun getAttribute(key: String): String? {
        // Parsing happens once, on the first call that finds no cached object.
        if (jsonObj == null && originalJsonStr != null) {
            AMSDKLogger.debug(LOG_TAG, "getAttribute originalJsonStr:$originalJsonStr")
            jsonObj = JSON.parseObject(originalJsonStr)
        }
        // Returns null both when there are no extra attributes and when the key is absent.
        if (jsonObj != null && jsonObj!!.getString(key) != null) return jsonObj!!.getString(key)
        return null
    }
}
