package com.alibaba.alimeeting.uisdk;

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
 * Another member of the meeting beside the one the UI joined (the meeting SDK runs one meeting per process): it talks
 * to the meeting server's status WebSocket the way the SDK does and keeps what it is sent.
 */
final class ServerMember extends WebSocketClient {
    final String uuid;
    /** Replies and pushes, each body parsed. */
    final List<JSONObject> received = new ArrayList<>();
    final long appointmentId;

    /** Joins the meeting's list (enter) or only asks for the meeting info; a guest (userId "-1") is named Guest. */
    ServerMember(int port, String meetingUuid, String uuid, String userId, boolean enter) throws Exception {
        super(new URI("ws://127.0.0.1:" + port + "/aliyunmeeting/websocket/channelwithauth"));
        this.uuid = uuid;
        connectBlocking();
        request("wsmessage", "register", "token", "t-" + uuid, "userId", userId, "userName", "Guest");
        appointmentId = request("meeting_control", "meetinginfo", "meetingUuid", meetingUuid, "memberUuid", uuid,
                "userId", userId).getJSONObject("body").getLongValue("appointmentId");
        if (enter) {
            request("meeting_status", "memberlist", "eventId", 10001);
        }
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
        synchronized (received) {
            received.add(msg);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }

    /** Sends a request (body from key/value pairs) and returns its reply. */
    JSONObject request(String topic, String type, Object... keyValues) {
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
        send(msg.toJSONString());
        return await(m -> requestId.equals(m.getString("requestId")));
    }

    /** Waits for a message that matches. */
    JSONObject await(Predicate<JSONObject> match) {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            synchronized (received) {
                for (JSONObject m : received) {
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

    /** Waits for a pushed status event (eventId) about the member (null: any). */
    JSONObject awaitEvent(int eventId, String memberUuid) {
        return await(m -> m.get("body") instanceof JSONObject && m.getJSONObject("body").getJSONObject("body") != null
                && m.getJSONObject("body").getJSONObject("body").getIntValue("eventId") == eventId
                && (memberUuid == null || memberUuid.equals(m.getJSONObject("body").getJSONObject("body").getString("memberUUID"))))
                .getJSONObject("body").getJSONObject("body");
    }

    /** Waits for a pushed meeting_control notification. */
    JSONObject awaitNotify(String messageType) {
        return await(m -> messageType.equals(m.getString("messageType")) && !m.containsKey("requestId"))
                .getJSONObject("body");
    }

    /** Runs the main looper (where the app hears the SDK) until the condition holds, at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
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
