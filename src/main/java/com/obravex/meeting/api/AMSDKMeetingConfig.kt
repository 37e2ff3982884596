/*
 * Collects meeting settings into a string-keyed map for AMSDKMeetingManager.joinMeeting. The
 * object holds the key constants. Builder keeps each setting in its own field, and every setter
 * returns the same Builder so calls chain; addExtraParams writes straight into paramsMap. build
 * checks the two required values, then copies every field into paramsMap under its key through
 * checkAndPutData, so a non-null extra param set earlier under the same key keeps priority. The
 * returned map is paramsMap itself, so later addExtraParams or build calls on the same Builder
 * change it.
 */
package com.obravex.meeting.api

import android.content.Context
import android.text.TextUtils
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter
import com.obravex.meeting.api.render.AMSDKEglBase

/**
 * 会议配置信息的 Key 及其构造器
 */

object AMSDKMeetingConfig {

    /**
     * 会议domain
     */
    const val KEY_MEETING_DOMAIN = "meetingDomain"

    /**
     * 业务方创建的AMSDKEglBase
     */
    const val KEY_EGL_BASE = "eglBase"

    /**
     * 创建会议的meetinguuid
     */
    const val KEY_MEETING_UUID = "meetingUuid"

    /**
     * 用户在会议里的用户id
     */
    const val KEY_MEMBER_UUID = "memberUuid"

    /**
     * 用户id
     */
    const val KEY_USER_ID = "userId"

    /**
     * 传递context的key, 该值为ApplicationContext,不要传递Activity的Context
     */
    const val KEY_APP_CONTEXT = "appContext"

    /**
     * 扫描二维码进入会议的token
     */
    const val KEY_MEETING_TOKEN = "meetingToken"

    /**
     * 短码进入会议的meetingCode
     */
    const val KEY_MEETING_CODE = "meetingCode"

    /**
     * 用户身份
     */
    const val KEY_CLIENT_TYPE = "clientType"

    /**
     * 会议相关可配置字段
     */
    const val KEY_MUTE_AUDIO = "muteAudio"
    const val KEY_SPEAKER_ENABLED = "speakerEnabled"
    const val KEY_CAMERA_OPEN = "cameraOpen"
    const val KEY_SUPPORT_VIDEO = "supportVideo"
    const val KEY_RECEIVE_VIDEO = "receiveVideo"
    /**
     * build never writes this key or KEY_CHECK_AV_INIT_STATUS_BY_HOST_STATUS, so they reach the
     * map only when supplied through addExtraParams.
     */
    const val KEY_ENABLE_PERMISSION_CHECK = "permissionCheck"
    const val KEY_AEC_DUMP_ENABLED = "aecDumpEnabled"
    const val KEY_AEC_DUMP_FILE_LIMITED_SIZE = "aecDumpFileLimitSize"
    const val KEY_AEC_DUMP_FILE_PATH = "aecDumpFilePath"

    /**
     * 开发者的AppId
     */
    const val KEY_APP_ID = "clientAppId"

    /**
     * 用户名称
     */
    const val KEY_USER_NAME = "userName"
    const val KEY_LOGGER_PRINTER = "loggerPrinter"
    const val KEY_SECURE_TRANSPORT = "secureTransport"
    const val KEY_CHECK_AV_INIT_STATUS_BY_HOST_STATUS = "checkAVInitStatusByHost"

    /**
     * appContext and meetingId are required at construction; build rejects an empty meetingId and
     * stores appContext as given.
     */
    class Builder(private val appContext: Context, private val meetingId: String) {
        private var eglBase: AMSDKEglBase? = null
        private var meetingCode: String? = null
        private var memberUuid: String? = null
        private var clientType: String? = null
        private var userId: String? = null
        private var meetingToken: String? = null
        private var meetingDomain: String? = null
        /**
         * Defaults that build writes when no setter ran: speaker, video support, camera and
         * receive-video on, audio not muted, AEC dump off.
         */
        private var defaultSpeakerOpen = true
        private var supportVideo = true
        private var defaultCameraOpen = true
        private var defaultReceiveVideo = true
        private var defaultMuteAudio = false
        private var enableAecDump = false
        /**
         * Stays -1 unless setEnableAecDump runs; build puts it into the map unchanged.
         */
        private var aecDumpFileLimitSize = -1
        private var aecDumpFilePath: String? = null
        private var clientAppId: String? = null
        private var userName: String? = null
        private var loggerPrinter: AMSDKLoggerPrinter? = null
        /**
         * Holds extra params from addExtraParams and, after build, every builder field as well;
         * build returns this same map.
         */
        private val paramsMap = hashMapOf<String, Any?>()
        /**
         * Written under KEY_SECURE_TRANSPORT; true unless setSecurityTransport(false) is called.
         */
        private var secureTransPort = true

        /**
         * 设置用户在会议里的memberUuid
         *
         * @param uuid As the name told
         * @return Builder
         */
        fun setMemberUuid(uuid: String): Builder {
            this.memberUuid = uuid
            return this
        }

        /**
         * 设置当前用户相关的userId
         *
         * @param userId As the name told
         * @return Builder
         */
        fun setUserId(userId: String): Builder {
            this.userId = userId

            return this
        }

        fun setAppId(appId: String): Builder {
            this.clientAppId = appId

            return this
        }

        /**
         * 设置当前用户相关的UserName
         *
         * @param userName As the name told
         * @return Builder
         */
        fun setUserName(userName: String?): Builder {
            this.userName = userName
            return this
        }

        /**
         * 设置扬声器默认状态
         */
        fun setOpenSpeakerDefault(open: Boolean): Builder {
            this.defaultSpeakerOpen = open
            return this
        }

        /**
         * 设置摄像头默认状态
         */
        fun setOpenCameraDefault(open: Boolean): Builder {
            this.defaultCameraOpen = open
            return this
        }

        fun setDefaultMuteAudio(mute: Boolean): Builder {
            this.defaultMuteAudio = mute
            return this
        }

        /*
         * 设置token
         */
        fun setMeetingToken(meetingToken: String): Builder {
            this.meetingToken = meetingToken
            return this
        }

        fun setMeetingCode(meetingCode: String): Builder {
            this.meetingCode = meetingCode
            return this
        }

        fun setClientType(clientType: String): Builder {
            this.clientType = clientType
            return this
        }

        fun setMeetingDomain(meetingDomain: String): Builder {
            this.meetingDomain = meetingDomain
            return this
        }

        fun setReceiveVideoDefault(receive: Boolean): Builder {
            this.defaultReceiveVideo = receive
            return this
        }

        fun setLoggerPrinter(loggerPrinter: AMSDKLoggerPrinter): Builder {
            this.loggerPrinter = loggerPrinter
            return this
        }

        /**
         * 仅音频房间为false，否则为true
         *
         * @param support 是否支持视频
         * @return Builder
         */
        fun setSupportVideo(support: Boolean): Builder {
            this.supportVideo = support
            return this
        }

        fun setEglBase(eglBase: AMSDKEglBase): Builder {
            this.eglBase = eglBase
            return this
        }

        /**
         * The value goes into paramsMap at once and outranks the matching builder field in build:
         * addExtraParams(KEY_USER_NAME, "A") followed by setUserName("B") yields "A", while
         * addExtraParams(KEY_USER_NAME, null) with setUserName("B") yields "B".
         */
        fun addExtraParams(key: String, property: Any?): Builder {
            paramsMap[key] = property
            return this
        }

        fun setSecurityTransport(enable: Boolean): Builder {
            this.secureTransPort = enable
            return this
        }

        /**
         * Sets all three AEC dump values together; because filePath defaults to null, a call
         * without a path clears a path set by an earlier call.
         */
        fun setEnableAecDump(enable: Boolean, limitFileSize: Int, filePath: String? = null): Builder {
            this.enableAecDump = enable
            this.aecDumpFileLimitSize = limitFileSize
            this.aecDumpFilePath = filePath
            return this
        }

        fun build(): Map<String, *> {
            // meetingId is non-null by type, so this rejects only a zero-length id; both checks
            // throw IllegalArgumentException before anything is written to paramsMap.
            if (TextUtils.isEmpty(meetingId)) {
                throw IllegalArgumentException("meetingUuid is empty, you should set your meetingId first")
            }
            if (eglBase == null) {
                throw IllegalArgumentException("you should set your elgBase first")
            }
            // Each key below is put even when its value is null, so after build the map contains
            // all of them; an unset optional such as meetingCode is present with a null value, not
            // absent.
            checkAndPutData(KEY_APP_CONTEXT, appContext)
            checkAndPutData(KEY_USER_ID, userId)
            checkAndPutData(KEY_EGL_BASE, eglBase)
            checkAndPutData(KEY_MEETING_UUID, meetingId)
            checkAndPutData(KEY_MEETING_CODE, meetingCode)
            checkAndPutData(KEY_MEMBER_UUID, memberUuid)

            checkAndPutData(KEY_MEETING_TOKEN, meetingToken)
            checkAndPutData(KEY_MEETING_DOMAIN, meetingDomain)
            checkAndPutData(KEY_SPEAKER_ENABLED, defaultSpeakerOpen)
            checkAndPutData(KEY_CAMERA_OPEN, defaultCameraOpen)
            checkAndPutData(KEY_SUPPORT_VIDEO, supportVideo)
            checkAndPutData(KEY_RECEIVE_VIDEO, defaultReceiveVideo)
            checkAndPutData(KEY_AEC_DUMP_ENABLED, enableAecDump)
            checkAndPutData(KEY_AEC_DUMP_FILE_LIMITED_SIZE, aecDumpFileLimitSize)
            checkAndPutData(KEY_AEC_DUMP_FILE_PATH, aecDumpFilePath)
            checkAndPutData(KEY_APP_ID, clientAppId)
            checkAndPutData(KEY_USER_NAME, userName)
            checkAndPutData(KEY_LOGGER_PRINTER, loggerPrinter)
            checkAndPutData(KEY_MUTE_AUDIO, defaultMuteAudio)
            checkAndPutData(KEY_CLIENT_TYPE, clientType)
            checkAndPutData(KEY_SECURE_TRANSPORT, secureTransPort)
            // A second build re-runs the merge on this same map; since every key is then present,
            // only null entries can change, so setUserName("B") after a build that stored "A"
            // still leaves "A".
            return paramsMap
        }

        /**
         * An absent key takes the field value, null included; a present key is replaced only when
         * its stored value is null and the field value is not, so a null field never erases an
         * existing value.
         */
        private fun checkAndPutData(key: String, value: Any?) {
            if (!paramsMap.containsKey(key)) {
                paramsMap[key] = value
            } else {
                if (null != value && null == paramsMap[key]) {
                    paramsMap[key] = value
                }
            }
        }
    }
}
