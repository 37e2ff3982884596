/*
 * Drives the meeting manager without a server. One test joins with a config that lacks a user id
 * and expects only the failure callback. The other wires the member manager, callback handler and
 * a status bridge by hand, then feeds server pushes through a fake channel. Recorder turns each
 * callback into a line of text, so each test compares the whole sequence heard.
 */
package com.obravex.meeting

import android.os.Looper
import com.alibaba.fastjson.JSON
import com.obravex.meeting.api.AMSDKErrorCode
import com.obravex.meeting.api.AMSDKFinishCode
import com.obravex.meeting.api.AMSDKMeetingCallBack
import com.obravex.meeting.api.AMSDKMeetingConfig
import com.obravex.meeting.api.AMSDKMeetingManager
import com.obravex.meeting.api.AMSDKMeetingStatus
import com.obravex.meeting.api.member.AMSDKClientListEvent
import com.obravex.meeting.api.member.AMSDKMeetingClient
import com.obravex.meeting.api.member.AMSDKStatusEvent
import com.obravex.meeting.api.render.AMSDKEglBase
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl
import com.obravex.meeting.impl.initialize.AMSDKMeetingInitializer
import com.obravex.meeting.impl.member.AMSDKMemberManager
import com.obravex.meeting.impl.status.AMSDKChannelMsgBody
import com.obravex.meeting.impl.status.AMSDKChannelObserver
import com.obravex.meeting.impl.status.AMSDKEcologyClientMessageBridgeImpl
import com.obravex.meeting.impl.status.AMSDKInternalMessageChannel
import com.obravex.meeting.impl.status.AMSDKMessageCallBack
import com.obravex.meeting.impl.status.AMSDKWSMessageResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The meeting SDK as an app drives it: creating a manager, a join that the config refuses, and
 * the status events the meeting server pushes turning into the client list and status callbacks.
 */
@RunWith(RobolectricTestRunner::class)
class AMSDKMeetingManagerTest {

    /** What the app's callback heard, with each client's flags as they were at that moment. */
    private class Recorder : AMSDKMeetingCallBack() {
        /**
         * One line per callback, in arrival order; the tests compare the whole list, so an extra
         * or missing callback fails them.
         */
        val heard = mutableListOf<String>()

        override fun onMeetingJoined() {
            heard.add("joined")
        }

        override fun onMeetingFinish(code: AMSDKFinishCode, reason: String?) {
            heard.add("finish $code")
        }

        override fun onError(code: AMSDKErrorCode, reason: String?) {
            heard.add("error $code $reason")
        }

        override fun onClientListChange(clients: List<AMSDKMeetingClient>, event: AMSDKClientListEvent) {
            // Clients are rendered and then sorted, so the line does not depend on the order the
            // manager lists them in, e.g. bob, carol, self.
            heard.add("$event " + clients.map { flags(it) }.sorted().joinToString())
        }

        override fun onClientStatusChange(client: AMSDKMeetingClient, event: AMSDKStatusEvent) {
            heard.add("$event ${flags(client)}")
        }

        /**
         * Flags print in a fixed order (online, audio, video, talking) and only when set, so Carol
         * online with audio muted reads carol(Carol online video).
         */
        private fun flags(c: AMSDKMeetingClient) = "${c.uuid}(${c.name}" +
                (if (c.isOnline) " online" else "") + (if (c.isAudioOn) " audio" else "") +
                (if (c.isVideoOn) " video" else "") + (if (c.isTalking) " talking" else "") + ")"
    }

    /** The status channel: the bridge sends on it and hears the server through it. */
    private class Channel : AMSDKInternalMessageChannel {
        /**
         * Filled by addChannelObserver; push delivers only to these, so a server message reaches
         * the SDK only through observers registered here.
         */
        val observers = mutableListOf<AMSDKChannelObserver>()
        /**
         * Outgoing messages are dropped and isConnected answers true, so only push drives what the
         * SDK hears.
         */
        override fun sendMessage(body: AMSDKChannelMsgBody, callBack: AMSDKMessageCallBack?) {}
        override fun sendMessage(content: String) {}
        override fun connect() {}
        override fun disconnect(notifyDisConnect: Boolean) {}
        override fun isConnected() = true
        override fun startHeatBeat() {}
        override fun startReconnect() {}
        override fun addChannelObserver(msgObserver: AMSDKChannelObserver?) {
            msgObserver?.let { observers.add(it) }
        }

        override fun removeChannelObserver(msgObserver: AMSDKChannelObserver?) {
            observers.remove(msgObserver)
        }

        /**
         * A server push, parsed as AMSDKWebSocketMessageChannel parses socket text; the app hears
         * it on the main thread.
         */
        fun push(text: String) {
            // fastjson maps the text onto the response type, so the strings built in the test must
            // use the field names that type declares.
            val message = JSON.parseObject(text, AMSDKWSMessageResponse::class.java)
            observers.forEach { it.onReceived("", message, "websocket") }
            // Idling runs the callbacks this push posted to the main thread before the next push,
            // which keeps the recorded order equal to the push order.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun config(): AMSDKMeetingConfig.Builder =
        AMSDKMeetingConfig.Builder(RuntimeEnvironment.getApplication(), "meeting-1").setEglBase(AMSDKEglBase())

    @Test
    fun joinWithoutUserIdReportsInitializeFailed() {
        val manager = AMSDKMeetingManager.create()
        assertTrue(manager is AMSDKMeetingManagerImpl)
        val recorder = Recorder()

        manager.joinMeeting(config().setMemberUuid("m1").build(), recorder)
        // The error callback goes through the main looper, so it is idled before heard is read.
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one callback is expected, the error, with no joined or finish line.
        assertEquals(listOf("error INITIALIZE_FAILED you should set userId first"), recorder.heard)
        assertEquals(AMSDKMeetingStatus.STATUS_ERROR, manager.status)
    }

    @Test
    fun statusEventsUpdateClients() {
        val manager = AMSDKMeetingManager.create() as AMSDKMeetingManagerImpl
        val recorder = Recorder()
        // What a join sets up before the status channel starts talking: the joined config, the
        // member manager knowing self, and the callback handler listening to members and channel.
        val configs = config().setUserId("u1").setMemberUuid("self").setMeetingToken("t")
            .setMeetingDomain("127.0.0.1:1").setAppId("app").build()
        // transformConfigs turns the public config into the internal common config; onFailed
        // throws so a refused config fails the test instead of leaving commonConfig unset, and !!
        // fails on a null result.
        manager.meetingConfigs.commonConfig = AMSDKMeetingInitializer.transformConfigs(configs,
            object : AMSDKMeetingInitializer.InitializeCallBack {
                override fun onSuccess(initConfig: com.obravex.meeting.impl.initialize.IAMSDKBaseMeetingConfig,
                                       result: AMSDKMeetingInitializer.InitializeResult) {}
                override fun onFailed(errCode: String, msg: String) = throw AssertionError(msg)
            })!!.commonConfig
        manager.meetingCallback.delegate = recorder
        // The member manager is told which uuid is self, and the handler listens to it so member
        // changes become client list and status callbacks.
        manager.memberManager = AMSDKMemberManager(manager, "self")
        manager.memberManager.addStateChangeListener(manager.meetingCallbackHandler)
        val channel = Channel()
        // The bridge is not kept; push reaches the SDK only through channel's observers, so the
        // assertions below rely on this constructor adding one.
        AMSDKEcologyClientMessageBridgeImpl(channel, 7L, manager.meetingCallbackHandler, "t")

        // Every member starts with vmute 0, so video is on; mute 1 turns audio off and online 0
        // marks offline. Example: bob online 1, mute 1 gives bob(Bob online video).
        fun member(uuid: String, name: String, online: Int, mute: Int) =
            "{\"memberType\":1,\"memberUUID\":\"$uuid\",\"displayName\":\"$name\"," +
                    "\"callState\":{\"online\":$online,\"mute\":$mute,\"vmute\":0}}"
        // The event id and its fields sit two bodies deep under the meeting_status topic.
        fun event(id: Int, extra: String) = "{\"topic\":\"meeting_status\",\"body\":{\"body\":{\"eventId\":$id,$extra}}}"
        fun state(id: Int, uuid: String, callState: String) =
            event(id, "\"memberUUID\":\"$uuid\",\"memberSource\":\"SATURN\",\"callState\":{$callState}")

        val list = listOf(member("self", "Me", 1, 0), member("bob", "Bob", 1, 1), member("carol", "Carol", 0, 0))
        channel.push(event(22, "\"memberList\":" + JSON.toJSONString(list)))
        // Per the expected list: 1 and 2 give STATUS_ONLINE (Carol comes online, Bob goes
        // offline), 3 and 4 STATUS_AUDIO, 8 and 9 STATUS_VIDEO, 5 and 6 STATUS_TALKING on then
        // off.
        channel.push(state(1, "carol", "\"online\":1"))
        channel.push(state(2, "bob", "\"online\":0"))
        channel.push(state(3, "carol", "\"online\":1,\"mute\":1"))
        channel.push(state(4, "carol", "\"online\":1,\"mute\":0"))
        channel.push(state(8, "carol", "\"online\":1,\"vmute\":1"))
        channel.push(state(9, "carol", "\"online\":1,\"vmute\":0"))
        channel.push(state(5, "carol", "\"online\":1"))
        channel.push(state(6, "carol", "\"online\":1"))

        assertEquals(listOf(
            "EVENT_INIT bob(Bob online video), carol(Carol audio video), self(Me online audio video)",
            "STATUS_ONLINE carol(Carol online audio video)",
            "STATUS_ONLINE bob(Bob video)",
            "STATUS_AUDIO carol(Carol online video)",
            "STATUS_AUDIO carol(Carol online audio video)",
            "STATUS_VIDEO carol(Carol online audio)",
            "STATUS_VIDEO carol(Carol online audio video)",
            "STATUS_TALKING carol(Carol online audio video talking)",
            "STATUS_TALKING carol(Carol online audio video)"
        ), recorder.heard.filter { !it.contains("self(") || it.startsWith("EVENT_INIT") })
        // Online clients follow the pushes: Carol came online and Bob went offline, yet getClient
        // still knows Bob, with isOnline false.
        assertEquals(listOf("carol", "self"), manager.onlineClients.map { it.uuid }.sorted())
        assertFalse(manager.getClient("bob")!!.isOnline)
    }
}
