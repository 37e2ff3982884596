/*
 * Carries out meeting control actions by sending named conference API requests, with string
 * parameter maps, through an injected network client. Each request first goes through a private
 * lookup that reports a missing client to the callback and then returns a wrapper that logs the
 * call before forwarding it. Replies come back through delegate callbacks that record any error
 * with the monitor before passing it on, and action replies are reduced to success or failure. The
 * appointment id stored by updateMeetingInfo is shared state that goes into most control requests,
 * while messaging, mute-all and mute advice fail at once without a request.
 */
package com.obravex.meeting.impl.actions

import android.os.Build
import com.alibaba.fastjson.JSON
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.network.AMSDKNetworkCallClient
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.json
import java.lang.reflect.Type

class AMSDKNetworkImpl(private val networkCallClient: AMSDKNetworkCallClient?) : AMSDKMeetingActionHandler {
    private val TAG = "AMSDKNetworkMeetingAction"

    /**
     * Until this is called, appointmentId is null, so control requests carry a null appointment id
     * value.
     */
    override fun updateMeetingInfo(appointmentId: Long) {
        this.appointmentId = appointmentId
    }

    /**
     * The interface default it forwards to has an empty body, so nothing is sent and callBack is
     * not invoked.
     */
    override fun registerForConfigs(token: String, callBack: AMSDKResultCallBack<String>) {
        super.registerForConfigs(token, callBack)
    }

    var appointmentId: Long? = null;

    override fun muteAudio(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        // Muting and unmuting share this path and these fields: status carries isMute as "true" or
        // "false". The path is repeated in the delegate so that errors are logged against it.
        checkValidateNetwork(callBack)?.networkCall("/conference/api/muteMeetingMember",mapOf(
                "member_uuid" to uuid,
                "appointment_id" to appointmentId?.toString(),
                "status" to isMute.toString()
        ), DelegateMonitorActionCallBack("/conference/api/muteMeetingMember", callBack))
    }

    /**
     * Fails at once with INVALID_INVOCATION and sends nothing; with a null callBack the call has
     * no visible effect.
     */
    override fun muteAllAudio(actionMemberUuid: String, callBack: AMSDKActionCallBack?) {
        callBack?.onFailed(AMSDKErrorCode.INVALID_INVOCATION.name, "not support message function yet")
    }

    override fun muteAudioAdvice(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        callBack?.onFailed(AMSDKErrorCode.INVALID_INVOCATION.name, "not support message function yet")
    }

    /**
     * Same request shape as muteAudio, sent to the video mute path.
     */
    override fun muteVideo(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        checkValidateNetwork(callBack)?.networkCall("/conference/api/vmuteMeetingMember", mapOf(
                "member_uuid" to uuid,
                "appointment_id" to appointmentId?.toString(),
                "status" to isMute.toString()
        ), DelegateMonitorActionCallBack("/conference/api/vmuteMeetingMember", callBack))
    }

    override fun hangUp(client: AMSDKInternalMeetingClient, callBack: AMSDKActionCallBack?) {
        // When the meeting manager is absent or not MCU, the type falls back to the fixed
        // two-entry list instead of ALL.
        val type = if (AMSDKInstanceHolder.meetingManager?.isMCU == true) "ALL" else "Saturn,FreeSWITCH"
        checkValidateNetwork(callBack)?.networkCall("/conference/api/hangUpMeetingMember", mapOf(
                "member_id" to client.user?.userId,
                "appointment_id" to appointmentId?.toString(),
                "member_uuid" to client.uuid,
                "type" to type
        ), DelegateMonitorActionCallBack("/conference/api/hangUpMeetingMember", callBack))
    }

    override fun hangUpAll(owerUserId: String, callBack: AMSDKActionCallBack?) {
        // This endpoint takes the camelCase keys appointmentId and ownerId, unlike the snake_case
        // keys of the per-member requests, and it sends a fixed type of 3.
        checkValidateNetwork(callBack)?.networkCall("/conference/api/v2/hangUpAll", mapOf(
                "appointmentId" to appointmentId?.toString(),
                "ownerId" to owerUserId,
                "type" to "3"
        ), DelegateMonitorActionCallBack("/conference/api/v2/hangUpAll", callBack))
    }

    override fun call(client: AMSDKInternalMeetingClient, type: AMSDKCallType, callBack: AMSDKActionCallBack?) {
        // EXTENSION_PHONE dials the user's extension with type "extension", and any other call
        // type dials the cell phone with "cellphone". A null user leaves both callnumber and
        // member_id null.
        val (phone, typeStr) = if (type == AMSDKCallType.EXTENSION_PHONE) {
            (client.user?.extensionPhone) to "extension"
        } else {
            client.user?.cellPhone to "cellphone"
        }
        checkValidateNetwork(callBack)?.networkCall("/conference/api/callMeetingMember", mapOf(
                "member_id" to client.user?.userId,
                "callnumber" to phone,
                "appointment_id" to appointmentId?.toString(),
                "member_uuid" to client.uuid,
                "type" to typeStr
        ), DelegateMonitorActionCallBack("/conference/api/callMeetingMember", callBack))
    }

    /**
     * The request body is exactly the caller's params map, which may be null. Replies pass
     * straight through to callBack once any error has been logged.
     */
    override fun getMeetingInfo(meetingId: String, memberUuid: String, params: Map<String, String?>?, callBack: AMSDKResultCallBack<String>) {
        checkValidateNetwork(callBack)?.networkCall(
                "/conference/api/meetingInfo",
                params,
                DelegateMonitorCallBack("/conference/api/meetingInfo", callBack))
    }

    override fun getDeviceMediaConfig(userId: String, callBack: AMSDKResultCallBack<Map<String, String>>?) {
        // Lowercases and trims the name, then turns spaces and hyphens into underscores, so a
        // brand of " Foo Bar-X " becomes "foo_bar_x" and the model key becomes
        // android/foo_bar_x/<model>.
        val brand = Build.BRAND.toLowerCase().trim().replace(" ", "_").replace("-", "_")
        val model = Build.MODEL.toLowerCase().trim().replace(" ", "_").replace("-", "_")

        checkValidateNetwork(callBack)?.networkCall(
                "/conference/api/getClientConfig",
                mapOf(
                        "model" to "android/$brand/$model",
                        "version" to "1.0.1.12"
                ), object : AMSDKResultCallBack<String>() {
            override fun onResult(result: String?) {
                // The empty HashMap's class also tells the parser which type to build. Content
                // that fails to parse still reaches callBack through onResult, as an empty map,
                // not through onError.
                var config: Map<String, String> = HashMap<String, String>()
                try {
                    config = JSON.parseObject(result, config.javaClass)
                } catch (e: Exception) {
                    // an unparsable response leaves the empty config
                }
                callBack?.onResult(config)
            }

            // Logs with the same monitor fields that DelegateMonitorCallBack uses, then forwards
            // the error unchanged.
            override fun onError(errCode: String, errMsg: String?) {
                AMSDKMonitor.error("conference", "apiError", mapOf(
                        "errCode" to errCode,
                        "errMsg" to errMsg,
                        "url" to "/conference/api/getClientConfig"
                ))
                callBack?.onError(errCode, errMsg)
            }
        })
    }

    override fun getIceServerList(params: Map<String, String?>?, callBack: AMSDKResultCallBack<String>) {
        checkValidateNetwork(callBack)?.networkCall("/conference/gbc/getIceServerList", params, DelegateMonitorCallBack("/conference/gbc/getIceServerList", callBack))
    }

    override fun sendMeetingMessage(memberUuid: String, msg: AMSDKChatMessage, callBack: AMSDKActionCallBack?) {
        callBack?.onFailed(AMSDKErrorCode.INVALID_INVOCATION.name, "not support message function yet")
    }
    /**
     * Reports a missing client through onFailed but still returns a logging wrapper. With a null
     * client, that wrapper logs the call but sends nothing and invokes no callback, so the only
     * outcome the caller hears is the failure reported here.
     */
    private fun checkValidateNetwork(callBack: AMSDKActionCallBack?): AMSDKNetworkCallClient? {
        if (networkCallClient == null && callBack != null) {
            callBack.onFailed(AMSDKErrorCode.INVALID_INVOCATION.name, "no validate network client")
        }

        return LoggerAMSDKNetworkCallClient(networkCallClient)
    }

    /**
     * Overload for result callbacks, which report the missing client through onError instead of
     * onFailed.
     */
    private fun checkValidateNetwork(callBack: AMSDKResultCallBack<*>?): AMSDKNetworkCallClient? {
        if (networkCallClient == null && callBack != null) {
            callBack.onError(AMSDKErrorCode.INVALID_INVOCATION.name, "no validate network client")
        }

        return LoggerAMSDKNetworkCallClient(networkCallClient)
    }

    /**
     * Adapts a result callback to an action callback. The reply body is requested as Any and
     * discarded, and a reply becomes onSuccess. Errors are logged with the api path, then passed
     * on with the message replaced by a JSON object holding code and msg.
     */
    internal class DelegateMonitorActionCallBack(private val api: String, private val delegate: AMSDKActionCallBack?) : AMSDKResultCallBack<Any>() {
        override fun getType(): Class<Any> {
            return Any::class.java
        }

        override fun onResult(result: Any?) {
            delegate?.onSuccess()
        }

        override fun onError(errCode: String, errMsg: String?) {
            AMSDKMonitor.error("conference", "apiError", mapOf(
                    "errCode" to errCode,
                    "errMsg" to errMsg,
                    "url" to api
            ))
            val errorJson = json {
                "code" to errCode
                "msg" to errMsg
            }.toJSONString()
            delegate?.onFailed(errCode, errorJson)
        }

    }

    /**
     * Passes replies through unchanged and logs errors with the api path. The reply type is taken
     * from the delegate, falling back to Any when the delegate is null.
     */
    private class DelegateMonitorCallBack<T>(private val api: String, private val delegate: AMSDKResultCallBack<T>?) : AMSDKResultCallBack<T>() {
        override fun getType(): Type {
            return delegate?.getType() ?: Any::class.java
        }

        override fun onResult(result: T) {
            delegate?.onResult(result)
        }

        override fun onError(errCode: String, errMsg: String?) {
            AMSDKMonitor.error("conference", "apiError", mapOf(
                    "errCode" to errCode,
                    "errMsg" to errMsg,
                    "url" to api
            ))
            delegate?.onError(errCode, errMsg)
        }
    }

    /**
     * Logs every request as an info event with its params serialized to JSON, then forwards it
     * only when the wrapped client is non-null.
     */
    private class LoggerAMSDKNetworkCallClient(val client: AMSDKNetworkCallClient?) : AMSDKNetworkCallClient {
        override fun <T> networkCall(apiName: String, params: Map<String, String>?, callBack: AMSDKResultCallBack<T>?) {
            AMSDKMonitor.event("conference", "networkCall", mapOf(
                    "level" to "info",
                    "apiName" to apiName,
                    "params" to JSON.toJSONString(params)
            ))
            client?.networkCall(apiName, params, callBack)
        }

    }
}
