/*
 * Checks the host manager end to end, with Alice as the SDK member and Bob, Carol and Dave as
 * MeetingPeer members on the same test server. It covers locking, co-host rights, meeting and
 * member permissions, and the host leaving and coming back. hostHeard writes each host callback
 * into the recorder as text. Tests wait for those lines while the peers' inboxes show what the
 * server pushed. Whoever enters first is host, so the order of peer and join in each test decides
 * who holds the rights.
 */
package com.obravex.meeting;

import static com.obravex.meeting.MeetingPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.obravex.meeting.api.host.AMSDKHostCallBack;
import com.obravex.meeting.api.host.AMSDKMeetingPermission;
import com.obravex.meeting.api.host.AMSDKPermission;
import com.obravex.meeting.api.host.AMSDKPermissionCheckCallBack;
import com.obravex.meeting.api.member.AMSDKMeetingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Host operations against the meeting server stand-in: Alice (the SDK) with Bob and Carol (MeetingPeers). */
@RunWith(RobolectricTestRunner.class)
public class HostOperationsTest extends MeetingTestBase {

    /** What the host callback tells, as text into the recorder. */
    final AMSDKHostCallBack hostHeard = new AMSDKHostCallBack() {
        @Override
        public void onClientPermissionChanged(AMSDKMeetingClient client, AMSDKPermission permission, boolean granted) {
            // Recorded as text the tests wait for, e.g. client permission Alice Chat true.
            recorder.heard.add("client permission " + client.getName() + " " + permission + " " + granted);
        }

        @Override
        public void onMeetingPermissionChanged(AMSDKMeetingPermission permission, List<? extends AMSDKPermission> changed) {
            // Only the changed permissions are recorded, so one privilege update gives one line
            // such as meeting permission [Chat].
            recorder.heard.add("meeting permission " + changed);
        }

        @Override
        public void onHostChanged(AMSDKMeetingClient client) {
            // The host flag is read when the callback fires, which is how the co-host test tells a
            // grant from a removal.
            recorder.heard.add("host changed " + client.getName() + " host:" + client.isHost());
        }

        @Override
        public void onHostJoined(AMSDKMeetingClient client) {
            recorder.heard.add("host joined " + client.getName());
        }

        @Override
        public void onPermissionRequested(AMSDKMeetingClient client, AMSDKPermission permission, long timeStamp) {
            recorder.heard.add("permission requested " + client.getName() + " " + permission);
        }

        @Override
        public void onMeetingLockStatusChanged(boolean lockStatus) {
            recorder.heard.add("locked " + lockStatus);
        }
    };

    /** Joins Alice (the host when she comes first) and listens to the host manager. */
    void joinAliceAsHostListener() {
        joinAlice();
        // The callback is set after the join, so host events raised during Alice's own join are
        // not recorded.
        manager.getHostManager().setHostCallBack(hostHeard);
    }

    static JSONObject pushed(MeetingPeer peer, String type) {
        // A null responseCode keeps out replies to the peer's own requests, leaving server pushes.
        // The search starts at the oldest message, so a second call for the same type returns the
        // same push; the unlock step therefore matches on lockFlag false instead.
        return peer.await(m -> type.equals(m.getString("messageType")) && m.get("responseCode") == null)
                .getJSONObject("body");
    }

    @Test
    public void lockKeepsNewMembersOutUntilUnlocked() throws Exception {
        joinAliceAsHostListener();
        MeetingPeer bob = peer("bob", "2");
        MeetingPeer carol = peer("carol", "3");
        Outcome locked = new Outcome();
        // Alice came first, so she is host and may lock.
        manager.getHostManager().lockMeeting(locked);
        assertEquals("ok", locked.await());
        assertTrue(pushed(bob, "appointmentlocknotify").getBooleanValue("lockFlag"));
        assertTrue(pushed(carol, "appointmentlocknotify").getBooleanValue("lockFlag"));
        waitHeard("locked true");
        assertTrue(manager.isMeetingLocked());

        server.addUser("4", "Dave");
        // enter does not wait for the media answer, so the refusal can be awaited instead; the
        // test expects responseCode 431 in the media response.
        MeetingPeer dave = MeetingPeer.enter(server.getPort(), MEETING, "dave", "4");
        peers.add(dave);
        assertEquals(431, dave.awaitMedia(f -> "response".equals(f.getString("type"))).getIntValue("responseCode"));

        manager.getHostManager().unlockMeeting(new Outcome());
        bob.await(m -> "appointmentlocknotify".equals(m.getString("messageType"))
                && !m.getJSONObject("body").getBooleanValue("lockFlag"));
        waitHeard("locked false");
        assertFalse(manager.isMeetingLocked());
        // After the unlock the same user joins fully, so the lock was the only bar.
        peer("dave", "4");
    }

    @Test
    public void coHostIsToldAndGetsHostRightsUntilRemoved() throws Exception {
        joinAliceAsHostListener();
        MeetingPeer bob = peer("bob", "2");
        MeetingPeer carol = peer("carol", "3");
        AMSDKMeetingClient bobClient = client("bob");
        // Before the grant Bob is not host, so his lock request gets 403.
        assertEquals(403, bob.request("meeting_control", "appointmentlockupdate", "lockFlag", true).getIntValue("responseCode"));

        Outcome made = new Outcome();
        manager.getHostManager().makeCoHost("bob", made);
        assertEquals("ok", made.await());
        assertEquals("bob", pushed(bob, "appointmentmastersetnotify").getString("memberUUID"));
        assertEquals("bob", pushed(carol, "appointmentmastersetnotify").getString("memberUUID"));
        waitHeard("host changed Bob host:true");
        assertTrue(bobClient.isHost());
        // As co-host the same request succeeds, and Alice hears the lock.
        assertEquals(200, bob.request("meeting_control", "appointmentlockupdate", "lockFlag", true).getIntValue("responseCode"));
        waitHeard("locked true");

        Outcome removed = new Outcome();
        manager.getHostManager().removeCoHost("bob", removed);
        assertEquals("ok", removed.await());
        assertEquals("bob", pushed(carol, "appointmentmasterrecyclenotify").getString("memberUUID"));
        waitHeard("host changed Bob host:false");
        assertFalse(bobClient.isHost());
        // Once removed, Bob's unlock request is refused again.
        assertEquals(403, bob.request("meeting_control", "appointmentlockupdate", "lockFlag", false).getIntValue("responseCode"));
    }

    @Test
    public void memberWithoutARightIsRefusedAndAsksTheHost() throws Exception {
        // Bob enters first, so he is host and may change privileges.
        MeetingPeer bob = peer("bob", "2");
        joinAliceAsHostListener();
        MeetingPeer carol = peer("carol", "3");
        // One request per item, each turning one meeting-wide right off, so each yields its own
        // meeting permission line.
        for (String item : new String[]{"unAudioMute", "unVideoMute", "shareScreen", "chat"}) {
            JSONObject privilege = new JSONObject(Map.of(item, false));
            bob.request("meeting_control", "appointmentprivilegeupdate", "privilege", privilege);
        }
        // The wait is on the last item sent; the audio and screen lines are then checked directly.
        waitHeard("meeting permission [Chat]");
        assertTrue(recorder.heard("meeting permission [UnMuteAudio]") && recorder.heard("meeting permission [ShareScreen]"));
        // The first broadcast Carol received is the unAudioMute change.
        assertFalse(pushed(carol, "appointmentprivilegebroadcast").getJSONObject("privilege").getBooleanValue("unAudioMute"));
        // A grant to Alice alone, against the meeting-wide chat denial.
        bob.request("meeting_control", "memberprivilegeupdate", "memberUUID", "alice",
                "privilege", new JSONObject(Map.of("chat", true)));
        waitHeard("client permission Alice Chat true");

        // Written from the check callbacks and polled by waitFor, hence a concurrent map.
        Map<AMSDKPermission, Boolean> checked = new ConcurrentHashMap<>();
        AMSDKPermissionCheckCallBack check = new AMSDKPermissionCheckCallBack() {
            @Override
            public void onSuccess(AMSDKPermission permission, boolean granted) {
                checked.put(permission, granted);
            }

            @Override
            public void onFailed(AMSDKPermission permission, String code, String errMsg) {
                throw new AssertionError(code + " " + errMsg);
            }
        };
        // Every permission is checked. The expected map shows Alice's own Chat grant overriding
        // the meeting-wide denial, while the other three stay false.
        for (AMSDKPermission p : AMSDKPermission.values()) {
            manager.getHostManager().checkClientPermission(p, check);
        }
        // Four answers are awaited, one per permission; a failed check throws from onFailed.
        waitFor(() -> checked.size() == 4);
        assertEquals(Map.of(AMSDKPermission.UnMuteAudio, false, AMSDKPermission.UnMuteVideo, false,
                AMSDKPermission.ShareScreen, false, AMSDKPermission.Chat, true), checked);

        Outcome asked = new Outcome();
        manager.getHostManager().requestPermission(AMSDKPermission.UnMuteAudio, asked);
        assertEquals("ok", asked.await());
        // Bob, as host, receives the request naming Alice and the permission.
        JSONObject request = pushed(bob, "permissionapplymasternotify");
        assertEquals("alice UnMuteAudio", request.getString("memberUUID") + " " + request.getString("permission"));
    }

    @Test
    public void hostLeavingAndRejoiningIsSeen() throws Exception {
        // Bob enters first and so is host, which makes his leaving a host change.
        MeetingPeer bob = peer("bob", "2");
        joinAliceAsHostListener();
        MeetingPeer carol = peer("carol", "3");
        client("bob");
        assertTrue(manager.getHostManager().hasHostJoined());
        bob.leave();
        waitHeard("host changed Bob");
        // The server also tells the remaining members that the host is offline.
        assertFalse(pushed(carol, "masteronlinebroadcast").getBooleanValue("online"));
        assertFalse(manager.getHostManager().hasHostJoined());
        // Re-entering as the same user brings the host back and raises host joined.
        peer("bob", "2");
        waitHeard("host joined Bob");
        assertTrue(manager.getHostManager().hasHostJoined());
    }
}
