package com.obravex.meeting;

import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Another member of the meeting beside the SDK under test (one SDK meeting runs per process): it joins through the
 * meeting server stand-in's status and media WebSockets as the SDK does, sends requests and records what it is told.
 */
public final class MeetingPeer {
    public final String uuid;
    /** Status pushes and replies: {topic, messageType, requestId, responseCode, body (parsed)}. */
    public final List<JSONObject> received = new ArrayList<>();
    /** Media signalling frames. */
    public final List<JSONObject> media = new ArrayList<>();
    private final Socket status;
    private Socket mediaSocket;

    private final class Socket extends WebSocketClient {
        private final List<JSONObject> into;

        Socket(String url, List<JSONObject> into) throws Exception {
            super(new URI(url));
            this.into = into;
            connectBlocking();
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            JSONObject msg = JSON.parseObject(message);
            Object body = msg.containsKey("data") ? msg.get("data") : msg.get("body");
            if (body instanceof String && ((String) body).startsWith("{")) {
                msg.put("body", JSON.parseObject((String) body));
            }
            synchronized (MeetingPeer.this) {
                into.add(msg);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    private MeetingPeer(int port, String uuid) throws Exception {
        this.uuid = uuid;
        status = new Socket("ws://127.0.0.1:" + port + "/aliyunmeeting/websocket/channelwithauth", received);
    }

    /** Joins like the SDK and waits for the invite's answer. */
    public static MeetingPeer join(int port, String meetingUuid, String uuid, String userId) throws Exception {
        MeetingPeer peer = enter(port, meetingUuid, uuid, userId);
        peer.awaitMedia(f -> "answer".equals(f.getString("type")));
        return peer;
    }

    /** Goes the SDK's way in: register, meeting info, member list, then the media room (register, invite). */
    public static MeetingPeer enter(int port, String meetingUuid, String uuid, String userId) throws Exception {
        MeetingPeer peer = new MeetingPeer(port, uuid);
        peer.request("wsmessage", "register", "token", "t-" + uuid);
        JSONObject info = peer.request("meeting_control", "meetinginfo", "meetingUuid", meetingUuid,
                "memberUuid", uuid, "userId", userId).getJSONObject("body");
        peer.request("meeting_status", "memberlist", "eventId", 10001);
        peer.mediaSocket = peer.new Socket(info.getString("rtcserverWsUrl"), peer.media);
        peer.mediaSocket.send("{\"type\":\"register\",\"regInfo\":{\"appointmentId\":\"" + info.getLong("appointmentId")
                + "\",\"memberUuid\":\"" + uuid + "\"}}");
        peer.mediaSocket.send(JSON.toJSONString(java.util.Map.of("type", "invite", "sdp",
                "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=sendrecv\r\na=ssrc:7 cname:p\r\na=ssrc:7 msid:"
                        + uuid + " a-" + uuid + "\r\n")));
        return peer;
    }

    /** Sends a request (body from key/value pairs) and returns its reply. */
    public JSONObject request(String topic, String type, Object... keyValues) {
        JSONObject body = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        String requestId = UUID.randomUUID().toString();
        JSONObject msg = new JSONObject(true);
        msg.put("topic", topic);
        msg.put("messageType", type);
        msg.put("requestId", requestId);
        msg.put("from", JSON.parseObject("{\"sessionId\":\"" + uuid + "\"}"));
        msg.put("body", body);
        status.send(msg.toJSONString());
        return await(m -> requestId.equals(m.getString("requestId")));
    }

    /** Waits for a status message (push or reply) that matches. */
    public JSONObject await(Predicate<JSONObject> match) {
        return awaitIn(received, match);
    }

    public JSONObject awaitMedia(Predicate<JSONObject> match) {
        return awaitIn(media, match);
    }

    /** Waits for a status event (eventId) about the given member (null: any). */
    public JSONObject awaitEvent(int eventId, String memberUuid) {
        return await(m -> m.get("body") instanceof JSONObject && m.getJSONObject("body").getJSONObject("body") != null
                && m.getJSONObject("body").getJSONObject("body").getIntValue("eventId") == eventId
                && (memberUuid == null || memberUuid.equals(m.getJSONObject("body").getJSONObject("body").getString("memberUUID"))));
    }

    private JSONObject awaitIn(List<JSONObject> list, Predicate<JSONObject> match) {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            synchronized (this) {
                for (JSONObject m : list) {
                    if (match.test(m)) {
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    public void close() throws InterruptedException {
        if (mediaSocket != null) {
            mediaSocket.closeBlocking();
        }
        status.closeBlocking();
    }

    /** Leaves: a media hangup, then both sockets close. */
    public void leave() throws InterruptedException {
        mediaSocket.send("{\"type\":\"hangup\"}");
        mediaSocket.closeBlocking();
        status.closeBlocking();
    }

    /** Runs the main looper (where the SDK's callbacks land) until the condition holds, at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
