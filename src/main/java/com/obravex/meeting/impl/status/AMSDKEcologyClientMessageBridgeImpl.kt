/*
 * Turns meeting actions into JSON request envelopes and sends them over a shared message channel.
 * Each request carries a group name, an action name and a body, and the channel's string callback
 * is adapted to the caller's action or result callback. The connect flow runs in a fixed order:
 * onConnected registers the user token, and only a successful registration re-syncs the local
 * publisher's media state, starts the member-list status event and tells the observer that the
 * bridge is connected. A failed registration instead records a warning, disconnects and asks the
 * channel to reconnect. Most bodies read the shared appointmentId at send time, so
 * updateMeetingInfo changes every request sent after it.
 */
package com.obravex.meeting.impl.status

import android.os.Build
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.obravex.meeting.api.AMSDKActionCallBack
import com.obravex.meeting.api.AMSDKChatMessage
import com.obravex.meeting.api.member.AMSDKCallType
import com.obravex.meeting.api.network.AMSDKResultCallBack
import com.obravex.meeting.impl.actions.AMSDKMeetingActionHandler
import com.obravex.meeting.impl.loggor.AMSDKLogger
import com.obravex.meeting.impl.loggor.AMSDKMonitor
import com.obravex.meeting.impl.member.AMSDKInternalMeetingClient
import com.obravex.meeting.impl.utils.AMSDKInstanceHolder
import com.obravex.meeting.impl.utils.json

/**
 * Implements both the client message bridge and the meeting action handler on one channel. The
 * userToken given at construction is the token onConnected registers with.
 */
class AMSDKEcologyClientMessageBridgeImpl(
    msgChannel: AMSDKInternalMessageChannel,
    appointmentId: Long,
    msgObserver: AMSDKClientMessageObserver?,
    private var userToken: String?
) : AMSDKBaseClientMessageBridge(msgChannel, appointmentId, msgObserver), AMSDKMeetingActionHandler {

    /**
     * Only the field changes. Bodies are built when each request is sent, so requests already sent
     * keep the old id and later ones carry the new one.
     */
    override fun updateMeetingInfo(appointmentId: Long) {
        this.appointmentId = appointmentId
    }

    override fun logTag(): String = LOG_TAG

    companion object {
        const val LOG_TAG = "AMSDKEcologyWSMessage"
    }

    /**
     * The monitor start mark is recorded before the send, and no callback is passed, so this
     * method does not observe completion. onConnected calls it after a successful registration,
     * and it is public, so it can be called again to resend the event.
     */
    fun startStatusEvent() {
        AMSDKLogger.debug(LOG_TAG, "start send status event")
        AMSDKMonitor.recordStart("meeting.memberList")
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "meeting_status",
                "memberlist",
                json {
                    to("eventId", 10001)
                    to("appointmentId", appointmentId)
                }),
            null
        )
    }

    /**
     * The token is sent as given, even when it is null. The callback decides what happens after
     * registration.
     */
    private fun registerChannelForWs(token: String?, callBack: AMSDKMessageCallBack?) {
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "wsmessage",
                "register",
                json {
                    to("token", token)
                }),
            callBack
        )
    }

    /**
     * Registration must succeed before status sync and the member-list event, so both run only
     * inside onSuccess.
     */
    override fun onConnected() {
        AMSDKLogger.debug(LOG_TAG, "transport on connected--")
        registerChannelForWs(userToken, object : AMSDKMessageCallBack {
            override fun onSuccess(responseBody: String?) {
                // Sync is skipped when there is no meeting manager or its publisher is not an
                // AMSDKInternalMeetingClient, because the safe cast then yields null. The status
                // event and the observer still run.
                AMSDKInstanceHolder.meetingManager?.publisherClient.let {
                    it as? AMSDKInternalMeetingClient
                }?.let { publisherImpl ->

                    val videoOn = publisherImpl.isVideoOn
                    val audioOn = publisherImpl.isAudioOn
                    AMSDKLogger.debug(LOG_TAG, "sync publisher status, video:$videoOn audio:$audioOn")

                    // The mute flag is the inverse of the on flag, so the current state is
                    // re-applied, not toggled. With video on and audio off, muteVideoInternal gets
                    // false and muteAudioInternal gets true.
                    publisherImpl.muteVideoInternal(
                        !videoOn,
                        "syncStatusWsConnected",
                        null
                    )
                    publisherImpl.muteAudioInternal(
                        !audioOn,
                        "syncStatusWsConnected",
                        null
                    )
                }

                // This runs after the publisher sync, so the status event and the connected notice
                // follow any re-applied mute state.
                startStatusEvent()
                msgObserver?.onBridgeConnected()
            }

            // Both failure details go to the monitor as warnCode and warnMsg before the connection
            // is touched.
            override fun onFailed(errCode: String, errMsg: String) {
                AMSDKMonitor.event(
                    "conference",
                    "WSReconnectWarn",
                    mapOf(
                        "warnCode" to errCode,
                        "warnMsg" to errMsg
                    )
                )
                // The bridge drops its own connection first and then asks the channel to start
                // reconnecting.
                disconnect()
                msgChannel.startReconnect()
            }
        })
    }

    /**
     * Sets an explicit mute status for one member. isMute is sent as status, so false requests
     * unmute.
     */
    override fun muteAudio(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "meeting_control",
                "mute",
                json {
                    to("appointmentId", appointmentId)
                    to("memberUuid", uuid)
                    to("status", isMute)
                }),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    callBack?.onSuccess()
                }

                override fun onFailed(errCode: String, errMsg: String) {
                    // The caller gets the raw code plus a combined message. Code E1 with message
                    // timeout becomes "code:E1 msg:timeout".
                    callBack?.onFailed(errCode, "code:$errCode msg:$errMsg")
                }

            }
        )
    }

    /**
     * The body is the same as muteAudio, but the action name is askmute. Both outcomes are logged
     * under a different tag from this class's LOG_TAG.
     */
    override fun muteAudioAdvice(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "meeting_control",
                "askmute",
                json {
                    to("appointmentId", appointmentId)
                    to("memberUuid", uuid)
                    to("status", isMute)
                }),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    AMSDKLogger.debug("AMSDKWSMessage", "onSuccess $responseBody")
                    callBack?.onSuccess()
                }

                override fun onFailed(errCode: String, errMsg: String) {
                    AMSDKLogger.debug("AMSDKWSMessage", "onFailed $errCode  $errMsg")
                    callBack?.onFailed(errCode, "code:$errCode msg:$errMsg")
                }

            })
    }

    /**
     * The video counterpart of muteAudio, using the vmute action and the same body and error
     * wrapping.
     */
    override fun muteVideo(uuid: String?, isMute: Boolean, callBack: AMSDKActionCallBack?) {
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "meeting_control",
                "vmute",
                json {
                    to("appointmentId", appointmentId)
                    to("memberUuid", uuid)
                    to("status", isMute)
                }),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    callBack?.onSuccess()
                }

                override fun onFailed(errCode: String, errMsg: String) {
                    callBack?.onFailed(errCode, "code:$errCode msg:$errMsg")
                }

            }
        )
    }

    /**
     * The caller's member uuid is sent under the key nonMemberUUID, and no status flag is
     * included.
     */
    override fun muteAllAudio(actionMemberUuid: String, callBack: AMSDKActionCallBack?) {
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "meeting_control",
                "muteall",
                json {
                    to("appointmentId", appointmentId)
                    to("nonMemberUUID", actionMemberUuid)
                }),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    callBack?.onSuccess()
                }

                override fun onFailed(errCode: String, errMsg: String) {
                    callBack?.onFailed(errCode, "code:$errCode msg:$errMsg")
                }

            }
        )
    }

    override fun hangUp(client: AMSDKInternalMeetingClient, callBack: AMSDKActionCallBack?) {
        // A meeting manager reporting isMCU true gives "ALL". False, null, or no manager at all
        // gives the two-name list after the elvis operator.
        val type = AMSDKInstanceHolder.meetingManager?.isMCU.takeIf { it == true }?.let {
            "ALL"
        } ?: "Saturn,FreeSWITCH"
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "meeting_control",
                "hangup",
                json {
                    to("appointmentId", appointmentId)
                    to("memberUuid", client.uuid)
                    to("type", type)
                }),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    callBack?.onSuccess()

                }

                override fun onFailed(errCode: String, errMsg: String) {
                    callBack?.onFailed(errCode, "code:$errCode msg:$errMsg")
                }
            }
        )
    }

    /**
     * Sends the owner's user id with the fixed type string "3" and no member uuid.
     */
    override fun hangUpAll(owerUserId: String, callBack: AMSDKActionCallBack?) {
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "meeting_control",
                "hangupall",
                json {
                    to("appointmentId", appointmentId)
                    to("userId", owerUserId)
                    to("type", "3")
                }),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    callBack?.onSuccess()
                }

                override fun onFailed(errCode: String, errMsg: String) {
                    callBack?.onFailed(errCode, "code:$errCode msg:$errMsg")
                }

            }
        )
    }

    override fun call(client: AMSDKInternalMeetingClient, type: AMSDKCallType, callBack: AMSDKActionCallBack?) {
        // Because this when is used as an expression over the enum, adding an AMSDKCallType value
        // fails compilation until it is mapped here.
        val typeStr = when (type) {
            AMSDKCallType.CELL_PHONE -> "cellphone"
            AMSDKCallType.EXTENSION_PHONE -> "extension"
        }
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "meeting_control",
                "callmember",
                json {
                    // Unlike the other meeting_control requests, this body has no appointmentId
                    // and identifies only the target member.
                    to("targetMemberUUID", client.uuid)
                    to("type", typeStr)
                }),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    callBack?.onSuccess()
                }

                override fun onFailed(errCode: String, errMsg: String) {
                    callBack?.onFailed(errCode, "code:$errCode msg:$errMsg")
                }

            }
        )
    }

    override fun registerForConfigs(token: String, callBack: AMSDKResultCallBack<String>) {
        // Trimming happens before the replacements, so only inner spaces and hyphens become
        // underscores. Brand "Samsung" and model "SM-G991B" give "android/samsung/sm_g991b".
        val brand = Build.BRAND.toLowerCase().trim().replace(" ", "_").replace("-", "_")
        val model = Build.MODEL.toLowerCase().trim().replace(" ", "_").replace("-", "_")
        val extra = json {
            to("model", "android/${brand}/${model}")
            to("version", "1.0.1.12")
            to("token", token)
            to("meetingClientType", "android")
            to("clientVersion", "1.0.1.12")
        }
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "wsmessage",
                "register_getconfig",
                extra
            ),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    AMSDKLogger.debug("AMSDKWSMessage", "registerForConfigs:$responseBody")
                    // The raw response string, which may be null, is passed through without
                    // parsing.
                    callBack.onResult(responseBody)
                }

                override fun onFailed(errCode: String, errMsg: String) {
                    callBack.onError(errCode, errMsg)
                }
            }
        )
    }


    /**
     * Builds the default fields first, then merges the caller's params. The response string goes
     * back unparsed.
     */
    override fun getMeetingInfo(
        meetingId: String,
        memberUuid: String,
        params: Map<String, String?>?,
        callBack: AMSDKResultCallBack<String>
    ) {
        val extra = json {
            to("meetingUuid", meetingId)
            to("memberUuid", memberUuid)
            to("meetingClientType", "android")
            to("clientVersion", "1.0.1.12")
        }
        // Params are applied after the defaults, so a non-empty value with the same key replaces a
        // default such as clientVersion. Null or empty values are skipped and cannot clear a
        // default.
        params?.entries?.forEach { (k, v) ->
            if (!TextUtils.isEmpty(v)) {
                extra[k] = v
            }
        }
        msgChannel.sendMessage(
            AMSDKChannelMsgBody("meeting_control", "meetinginfo", extra),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    AMSDKLogger.debug("AMSDKWSMessage", "getMeetingInfo:$responseBody")
                    callBack.onResult(responseBody)
                }

                override fun onFailed(errCode: String, errMsg: String) {
                    callBack.onError(errCode, errMsg)
                }

            }
        )
    }


    /**
     * Only sysUserId is read from params. Every other entry is ignored.
     */
    override fun getIceServerList(
        params: Map<String, String?>?,
        callBack: AMSDKResultCallBack<String>
    ) {
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "meeting_control",
                "geticeserverlist",
                json {
                    to("clientVersion", "1.0.1.12")
                    // A null map, a missing key or a null value all send "-1" as userId.
                    val sysUserId = params?.get("sysUserId") ?: "-1"
                    to("userId", sysUserId)
                }),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    callBack.onResult(responseBody)
                }

                override fun onFailed(errCode: String, errMsg: String) {
                    callBack.onError(errCode, errMsg)
                }
            }
        )
    }


    /**
     * Uses the same device-string building as registerForConfigs, but sends the user id and
     * expects a map in the response.
     */
    override fun getDeviceMediaConfig(
        userId: String,
        callBack: AMSDKResultCallBack<Map<String, String>>?
    ) {
        val brand = Build.BRAND.toLowerCase().trim().replace(" ", "_").replace("-", "_")
        val model = Build.MODEL.toLowerCase().trim().replace(" ", "_").replace("-", "_")
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "meeting_control",
                "getclientconfig",
                json {
                    to("model", "android/${brand}/${model}")
                    to("version", "1.0.1.12")
                    to("userId", userId)
                }),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    // The empty HashMap serves both as the fallback result and, through its class,
                    // as the parse target type.
                    var config: Map<String, String> = HashMap<String, String>()
                    try {
                        // If parsing throws, the empty map stays in place and the result callback
                        // is still called. An unparsable reply therefore looks like an empty
                        // config, not an error.
                        config = JSON.parseObject(responseBody, config.javaClass)
                    } catch (e: Exception) {
                        // an unparsable body yields an empty config
                    }
                    callBack?.onResult(config)
                }

                override fun onFailed(errCode: String, errMsg: String) {
                    callBack?.onError(errCode, errMsg)
                }
            }
        )
    }

    /**
     * Sends the chat message's type, text and identifier together with the sender's member uuid
     * and the current appointmentId.
     */
    override fun sendMeetingMessage(
        memberUuid: String,
        msg: AMSDKChatMessage,
        callBack: AMSDKActionCallBack?
    ) {
        msgChannel.sendMessage(
            AMSDKChannelMsgBody(
                "meeting_control",
                "chat",
                json {
                    to("appointmentId", appointmentId)
                    to("originMemberUUID", memberUuid)
                    to("type", msg.type)
                    to("text", msg.text)
                    to("identifier", msg.identifier)
                }),
            object : AMSDKMessageCallBack {
                override fun onSuccess(responseBody: String?) {
                    callBack?.onSuccess()
                }

                override fun onFailed(errCode: String, errMsg: String) {
                    // Unlike the other action methods, the error message is passed through
                    // unchanged, without the "code: msg:" wrapping.
                    callBack?.onFailed(errCode, errMsg)
                }
            }
        )
    }

}
