package stubs.meetingserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the meeting server's state of one meeting (part of {@link MeetingServer}): its
 * members and their call state, the host and co-hosts, the lock flag and the permissions.
 */
final class Meeting {
    final String meetingUuid;
    final long appointmentId;
    final String meetingCode;
    final Map<String, Member> members = new LinkedHashMap<>();
    /** The first member to ask for the meeting's info is its creator and host. */
    String hostUuid;
    final List<String> coHosts = new ArrayList<>();
    boolean locked;
    /** Meeting permissions granted to every member (unAudioMute, unVideoMute, shareScreen, chat). */
    final JSONObject privilege = allowAll();

    Meeting(String meetingUuid, long appointmentId) {
        this.meetingUuid = meetingUuid;
        this.appointmentId = appointmentId;
        this.meetingCode = String.valueOf(100000 + appointmentId);
    }

    static JSONObject allowAll() {
        JSONObject p = new JSONObject(true);
        for (String key : MeetingServer.PERMISSIONS) {
            p.put(key, true);
        }
        return p;
    }

    Member host() {
        return hostUuid == null ? null : members.get(hostUuid);
    }

    boolean isHost(String uuid) {
        return uuid != null && (uuid.equals(hostUuid) || coHosts.contains(uuid));
    }

    List<Member> inList() {
        return select(false);
    }

    List<Member> online() {
        return select(true);
    }

    private List<Member> select(boolean online) {
        List<Member> result = new ArrayList<>();
        for (Member m : members.values()) {
            if (online ? m.online : m.inList) {
                result.add(m);
            }
        }
        return result;
    }

    JSONObject hostInfo(Member m) {
        JSONObject o = new JSONObject(true);
        o.put("memberUUID", m.uuid);
        o.put("displayName", m.displayName);
        o.put("empId", m.userId);
        return o;
    }

    /** The host and co-hosts, as masterMemberInfoList. */
    JSONArray hostList() {
        JSONArray list = new JSONArray();
        Member host = host();
        if (host != null) {
            list.add(hostInfo(host));
        }
        for (String uuid : coHosts) {
            list.add(hostInfo(members.get(uuid)));
        }
        return list;
    }

    /** The reply to meetinginfo (AMSDKMeetingInfo) for one member. */
    JSONObject info(Member self, String rtcUrl, JSONArray iceServers) {
        Member host = host();
        JSONObject o = new JSONObject(true);
        o.put("appointmentId", appointmentId);
        o.put("roomid", appointmentId);
        o.put("mcuAppointmentId", 0);
        o.put("meetingCode", meetingCode);
        o.put("meetingUUID", meetingUuid);
        o.put("token", self.token);
        o.put("rtcZone", "local");
        o.put("rtcserverWsUrl", rtcUrl);
        o.put("iceServers", iceServers);
        o.put("videoMixingFlag", false);
        o.put("masterEnableFlag", true);
        o.put("masterUserId", host.userId);
        o.put("masterMemberUUID", host.uuid);
        o.put("masterOnlineFlag", host.online);
        o.put("masterMemberInfoList", hostList());
        o.put("appointmentLockFlag", locked);
        o.put("appointmentPrivilege", privilege);
        JSONObject me = new JSONObject(true);
        me.put("memberUUID", self.uuid);
        me.put("displayName", self.displayName);
        me.put("empId", self.userId);
        me.put("extensionPhone", self.extensionPhone);
        o.put("memberInfo", me);
        return o;
    }

    /** One member of a meeting and its call state. */
    static final class Member {
        final String uuid;
        final String userId;
        String displayName;
        String token;
        String extensionPhone;
        /** A guest (userId "-1") has no phones. */
        final String cellphone;
        /** In the meeting's member list (joined or called once; stays listed offline until hung up). */
        boolean inList;
        boolean online;
        boolean mute;
        boolean vmute;
        boolean ringing;
        /** Permissions set for this member alone; null follows the meeting's. */
        JSONObject privilege;
        /** 431 or 432 when the member was refused at meetinginfo; it may not join the media room. */
        int refusedCode;
        org.java_websocket.WebSocket statusConn;
        org.java_websocket.WebSocket mediaConn;

        Member(String uuid, String userId, String displayName) {
            this.uuid = uuid;
            this.userId = userId;
            this.displayName = displayName;
            boolean guest = "-1".equals(userId);
            this.extensionPhone = guest ? "" : "8" + Math.abs(uuid.hashCode() % 10000);
            this.cellphone = guest ? "" : "139" + String.format("%08d", Math.abs(uuid.hashCode() % 100000000));
        }

        JSONObject callState() {
            JSONObject c = new JSONObject(true);
            c.put("online", online ? 1 : 0);
            c.put("mute", mute ? 1 : 0);
            c.put("vmute", vmute ? 1 : 0);
            c.put("hasVideo", online && !vmute ? 1 : 0);
            c.put("talking", 0);
            c.put("ringing", ringing ? 1 : 0);
            c.put("cellphone", 0);
            c.put("extension", online ? 1 : 0); // in the call through the app (the SDK's isRTCOnline)
            return c;
        }

        /** AMSDKUserState of this member in the given meeting. */
        JSONObject state(Meeting meeting) {
            JSONObject o = new JSONObject(true);
            o.put("memberType", 1);
            o.put("roomType", 0);
            o.put("empId", userId);
            o.put("displayName", displayName);
            o.put("extensionPhone", extensionPhone);
            o.put("cellphone", cellphone);
            o.put("masterFlag", meeting.isHost(uuid));
            o.put("creatorFlag", uuid.equals(meeting.hostUuid));
            o.put("callState", callState());
            o.put("memberUUID", uuid);
            o.put("memberSource", MeetingServer.MEMBER_SOURCE);
            o.put("memberPrivilege", privilege != null ? privilege : meeting.privilege);
            return o;
        }
    }
}
