/*
 * Exercises the meeting manager's member-facing jobs against the test server with MeetingPeer
 * members. It covers three join paths, presence, muting, chat, calling, leaving and finishing,
 * join refusals, server loss, media stats, HD video and devices. Each test sets up the server and
 * peers and joins Alice through the SDK. It then waits either on a peer's inbox or on what the
 * recorder collected from callbacks. Peers that enter before Alice hold host rights, so the order
 * of peer and join decides who may mute, lock or end the meeting.
 */
package com.obravex.meeting;

import static com.obravex.meeting.MeetingPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.obravex.meeting.api.AMSDKChatMessage;
import com.obravex.meeting.api.AMSDKErrorCode;
import com.obravex.meeting.api.AMSDKFinishCode;
import com.obravex.meeting.api.AMSDKMediaStatusCallBack;
import com.obravex.meeting.api.AMSDKMeetingStatus;
import com.obravex.meeting.api.AMSDKNetworkQuality;
import com.obravex.meeting.api.device.AMSDKDeviceManager;
import com.obravex.meeting.api.device.AMSDKMediaDevice;
import com.obravex.meeting.api.device.AMSDKMediaDeviceChangeCallback;
import com.obravex.meeting.api.member.AMSDKCallType;
import com.obravex.meeting.api.member.AMSDKMeetingClient;
import com.obravex.meeting.impl.utils.AMSDKJoinType;
import com.quatatix.ydyx.example.MeetingHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The meeting SDK's jobs, each against the meeting server stand-in with other members. */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest extends MeetingTestBase {

    @Test
    public void joinByCloudWss() throws Exception {
        // Bob is already in, so once joined Alice should see two clients.
        peer("bob", "2");
        join(config("alice", "1"));
        assertTrue(recorder.joined);
        assertEquals(AMSDKMeetingStatus.STATUS_JOINED, manager.getStatus());
        // The client list may fill after the joined status, so it is waited for rather than read
        // at once.
        waitFor(() -> manager.getAllClients().size() == 2);
        assertEquals(List.of("Alice", "Bob"), names(manager.getAllClients()));
        // JOINING must have been reported on the way to JOINED.
        assertTrue(recorder.statuses.contains(AMSDKMeetingStatus.STATUS_JOINING));
        assertTrue(printer.events.contains("conference/enterRoom"));
    }

    @Test
    public void joinByInternalWss() throws Exception {
        peer("bob", "2");
        // The joinType extra picks the internal WebSocket path; the expected outcome matches the
        // default join.
        join(config("alice", "1").addExtraParams("joinType", AMSDKJoinType.INTERNAL_WSS));
        assertEquals(AMSDKMeetingStatus.STATUS_JOINED, manager.getStatus());
        waitFor(() -> manager.getAllClients().size() == 2);
        assertEquals(List.of("Alice", "Bob"), names(manager.getAllClients()));
    }

    @Test
    public void joinByFreeApi() throws Exception {
        peer("bob", "2");
        // FREE_API goes through the supplied HTTP client, pointed at the server's HTTP port rather
        // than its WebSocket port.
        join(config("alice", "1").addExtraParams("joinType", AMSDKJoinType.FREE_API)
                .addExtraParams("networkClient", new MeetingHttpClient("http://127.0.0.1:" + server.getHttpPort())));
        assertEquals(AMSDKMeetingStatus.STATUS_JOINED, manager.getStatus());
        waitFor(() -> manager.getAllClients().size() == 2);
        assertEquals(List.of("Alice", "Bob"), names(manager.getAllClients()));
        // Alice is the publisher client, the member this SDK sends as.
        assertEquals("Alice", manager.getPublisherClient().getName());
    }

    @Test
    public void secondMemberJoiningAndLeavingIsSeen() throws Exception {
        joinAlice();
        MeetingPeer bob = peer("bob", "2");
        // Bob first appears in the list, then comes online.
        waitHeard("EVENT_ADD Bob");
        waitHeard("STATUS_ONLINE Bob online:true");
        assertEquals(2, manager.getOnlineClients().size());
        bob.leave();
        // Leaving only marks Bob offline: he drops from the online clients but stays in all
        // clients.
        waitHeard("STATUS_ONLINE Bob online:false");
        assertEquals(List.of("Alice"), names(manager.getOnlineClients()));
        assertEquals(List.of("Alice", "Bob"), names(manager.getAllClients()));
    }

    @Test
    public void muteAndUnmuteOwnAudioAndVideo() throws Exception {
        MeetingPeer bob = peer("bob", "2");
        joinAlice();
        AMSDKMeetingClient me = manager.getPublisherClient();
        Outcome muted = new Outcome();
        // Each change is confirmed twice. Bob sees the status event about alice, then Alice's own
        // flag is polled because her update lands later. Ids 3 and 4 pair with audio off and on, 8
        // and 9 with video, as in the manager test.
        me.muteAudio(true, muted);
        assertEquals("ok", muted.await());
        bob.awaitEvent(3, "alice");
        waitFor(() -> !me.isAudioOn());
        me.muteAudio(false, new Outcome());
        bob.awaitEvent(4, "alice");
        waitFor(me::isAudioOn);
        me.muteVideo(true, new Outcome());
        bob.awaitEvent(8, "alice");
        waitFor(() -> !me.isVideoOn());
        me.muteVideo(false, new Outcome());
        bob.awaitEvent(9, "alice");
        waitFor(me::isVideoOn);
    }

    @Test
    public void hostMutesAnotherMember() throws Exception {
        joinAlice();
        MeetingPeer bob = peer("bob", "2");
        AMSDKMeetingClient bobClient = client("bob");
        Outcome outcome = new Outcome();
        // Alice joined first, so as host she may mute Bob, who is told by event 3 about himself.
        bobClient.muteAudio(true, outcome);
        assertEquals("ok", outcome.await());
        bob.awaitEvent(3, "bob");
        waitHeard("STATUS_AUDIO Bob online:true audio:false");
    }

    @Test
    public void askMuteReachesTheTargetAndNeedsAHost() throws Exception {
        // Carol enters first and is host, so Alice is not.
        MeetingPeer carol = peer("carol", "3");
        joinAlice();
        peer("bob", "2");
        Outcome refused = new Outcome();
        // Alice asking Bob to mute is refused with 403, since she lacks host rights.
        client("bob").requestAudioMute(true, refused);
        assertEquals("403", refused.await());
        // Carol's ask, as host, reaches Alice as a mute request callback.
        carol.request("meeting_control", "askmute", "memberUuid", "alice", "status", true);
        waitHeard("mute request Carol true");
    }

    @Test
    public void muteAllSparesTheHost() throws Exception {
        joinAlice();
        MeetingPeer bob = peer("bob", "2");
        MeetingPeer carol = peer("carol", "3");
        client("carol");
        Outcome outcome = new Outcome();
        // Mute all reaches Bob and Carol, while Alice, the host, keeps her audio.
        manager.muteAllClients(outcome);
        assertEquals("ok", outcome.await());
        bob.awaitEvent(3, "bob");
        carol.awaitEvent(3, "carol");
        waitFor(() -> !client("bob").isAudioOn() && !client("carol").isAudioOn());
        assertTrue(manager.getPublisherClient().isAudioOn());
    }

    @Test
    public void chatReachesTheOthersWithTextAndSender() throws Exception {
        MeetingPeer bob = peer("bob", "2");
        joinAlice();
        AMSDKChatMessage message = new AMSDKChatMessage();
        message.setText("hello Bob");
        Outcome outcome = new Outcome();
        manager.sendChatMessage(message, outcome);
        assertEquals("ok", outcome.await());
        // Event 200 carries the chat text and alice as the origin member.
        JSONObject chat = bob.awaitEvent(200, null).getJSONObject("body").getJSONObject("body");
        assertEquals("hello Bob", chat.getString("text"));
        assertEquals("alice", chat.getString("originMemberUUID"));
        // Chat in the other direction arrives as a callback naming the sender.
        bob.request("meeting_control", "chat", "type", "plainText", "text", "hi Alice");
        waitHeard("chat Bob hi Alice");
    }

    @Test
    public void callAndHangUpAMember() throws Exception {
        joinAlice();
        MeetingPeer bob = peer("bob", "2");
        AMSDKMeetingClient bobClient = client("bob");
        // Bob is taken offline first, so the call goes to a member who is not in the room.
        bob.leave();
        waitFor(() -> !bobClient.isOnline());
        Outcome called = new Outcome();
        // The call is expected to put Bob in the ringing state, and hangup to clear it.
        bobClient.call(AMSDKCallType.CELL_PHONE, called);
        assertEquals("ok", called.await());
        waitFor(bobClient::isRinging);
        Outcome hungUp = new Outcome();
        bobClient.hangup(hungUp);
        assertEquals("ok", hungUp.await());
        waitFor(() -> !bobClient.isRinging());
    }

    @Test
    public void leaveFinishesAndClosesTheSocket() throws Exception {
        MeetingPeer bob = peer("bob", "2");
        joinAlice();
        // Status reads FINISHED as soon as leaveMeeting returns, while the FINISHED status
        // callback arrives later through the main looper. Bob sees event 2 about alice, the id the
        // manager test pairs with going offline.
        manager.leaveMeeting();
        assertEquals(AMSDKMeetingStatus.STATUS_FINISHED, manager.getStatus());
        bob.awaitEvent(2, "alice");
        waitFor(() -> recorder.statuses.contains(AMSDKMeetingStatus.STATUS_FINISHED));
    }

    @Test
    public void finishForEveryoneEndsTheMeetingAtTheOthers() throws Exception {
        joinAlice();
        MeetingPeer bob = peer("bob", "2");
        client("bob");
        // Ending for everyone reaches Bob as event 25.
        manager.finishMeeting();
        bob.awaitEvent(25, null);
        assertEquals(AMSDKMeetingStatus.STATUS_FINISHED, manager.getStatus());
    }

    @Test
    public void meetingEndedByTheHostFinishesForThisMember() throws Exception {
        MeetingPeer carol = peer("carol", "3");
        joinAlice();
        // Carol, host by entering first, ends the meeting; Alice is expected to finish with
        // MEETING_CANCELLED.
        carol.request("meeting_control", "hangupall", "userId", "3", "type", "3");
        waitFor(() -> recorder.finished != null);
        assertEquals(AMSDKFinishCode.MEETING_CANCELLED, recorder.finished);
    }

    @Test
    public void lockedMeetingReportsRoomLocked() throws Exception {
        MeetingPeer bob = peer("bob", "2");
        // Bob is host and locks before Alice comes, so her join fails with MEDIA_ROOM_LOCKED and
        // the status is left at error.
        bob.request("meeting_control", "appointmentlockupdate", "lockFlag", true);
        join(config("alice", "1"));
        assertEquals(AMSDKErrorCode.MEDIA_ROOM_LOCKED, recorder.error);
        assertEquals(AMSDKMeetingStatus.STATUS_ERROR, manager.getStatus());
    }

    @Test
    public void fullMeetingReportsRoomFull() throws Exception {
        // With room for one member and Bob already inside, Alice's join is refused as full.
        server.capacity = 1;
        peer("bob", "2");
        join(config("alice", "1"));
        assertEquals(AMSDKErrorCode.MEDIA_ROOM_FULL, recorder.error);
    }

    @Test
    public void serverGoingAwayReportsADisconnect() throws Exception {
        joinAlice();
        // Stopping the server mid-meeting is expected to end the meeting with SIGNALING_ERROR.
        server.stop();
        waitFor(() -> recorder.finished != null);
        assertEquals(AMSDKFinishCode.SIGNALING_ERROR, recorder.finished);
    }

    @Test
    public void mediaStatsListTheTracks() throws Exception {
        peer("bob", "2");
        joinAlice();
        String[] stats = new String[1];
        // onFailed also fills the slot, so waitFor ends either way and the assertion message shows
        // the failure code.
        manager.getMediaStats(new AMSDKMediaStatusCallBack() {
            @Override
            public void onSuccess(String mediaStats) {
                stats[0] = mediaStats;
            }

            @Override
            public void onFailed(String errCode, String errMsg) {
                stats[0] = "failed " + errCode;
            }
        });
        waitFor(() -> stats[0] != null);
        // Peers' invite offers carry an ssrc line, so stats that list the tracks are expected to
        // name ssrc.
        assertTrue(stats[0], stats[0].contains("ssrc"));
    }

    @Test
    public void hdVideoAsksTheServerOverTheDataChannel() throws Exception {
        peer("bob", "2");
        joinAlice();
        AMSDKMeetingClient bobClient = client("bob");
        // HD is asked for only once Bob's stream is ready. The answer shows in Bob's network
        // quality: GRADE_FIVE when on, GRADE_THREE when off.
        waitFor(bobClient::isStreamReady);
        manager.enableHDVideo(bobClient, true);
        waitFor(() -> bobClient.getNetworkQuality() == AMSDKNetworkQuality.GRADE_FIVE);
        manager.enableHDVideo(bobClient, false);
        waitFor(() -> bobClient.getNetworkQuality() == AMSDKNetworkQuality.GRADE_THREE);
    }

    @Test
    public void cameraSwitchAndSpeaker() throws Exception {
        // The telephony feature is set before the join, and the speaker is off by default, which
        // the first speaker check expects.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        join(config("alice", "1").setOpenSpeakerDefault(false));
        AMSDKDeviceManager devices = AMSDKDeviceManager.getManager(RuntimeEnvironment.getApplication());
        List<AMSDKMediaDevice> switched = new ArrayList<>();
        devices.addMediaDeviceChangeCallBack(new AMSDKMediaDeviceChangeCallback() {
            @Override
            public void onMediaDeviceChange(boolean isAdd, AMSDKMediaDevice device) {
            }

            @Override
            public void onAudioOutputDeviceChanged(AMSDKMediaDevice device) {
            }

            @Override
            public void onVideoInputDeviceChanged(AMSDKMediaDevice device) {
                switched.add(device);
            }
        });
        // The switch reports back through onVideoInputDeviceChanged, polled until a device
        // arrives.
        devices.switchCamera();
        waitFor(() -> !switched.isEmpty());
        assertFalse(devices.isSpeakerEnabled());
        devices.enableSpeaker(true);
        // Speaker on and off are read back at once, with no waiting.
        assertTrue(devices.isSpeakerEnabled());
        devices.enableSpeaker(false);
        assertFalse(devices.isSpeakerEnabled());
    }
}
