package stubs.meetingserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the meeting server's media signalling (part of {@link MeetingServer}), on the WebSocket
 * handed out as rtcserverWsUrl; the wire format is the README's "Media signalling". It acts as a
 * forwarding unit: each offer is answered with an answer built from that offer (its m-sections, the
 * directions turned round) that carries the tracks of the streams the member subscribed to; the
 * streams a member's offers publish are announced to the others (streamsAdded / streamsRemoved);
 * hangups end the member's call.
 */
final class MediaRoom {
    private final MeetingServer server;
    private final Map<WebSocket, Meeting.Member> members = new HashMap<>();
    private final Map<Meeting.Member, Media> media = new HashMap<>();
    /** Data channels (path {@link MeetingServer#DATA_PATH}), by the member whose answer's ice-ufrag they gave. */
    private final Map<WebSocket, Meeting.Member> dataChannels = new HashMap<>();
    private int nextSession = 1;
    private int sdpVersion = 1;

    /** One member's media: the streams its offers publish (stream id -> ssrc lines by kind) and those it receives. */
    private static final class Media {
        final Map<String, Map<String, List<String>>> published = new LinkedHashMap<>();
        final Set<String> subscribed = new LinkedHashSet<>();
        boolean invited;
        /** The stream the member asked to receive in HD (data channel "hd_video"). */
        String hdFeed;
    }

    MediaRoom(MeetingServer server) {
        this.server = server;
    }

    void onMessage(WebSocket conn, JSONObject msg) {
        String type = msg.getString("type");
        if ("register".equals(type)) {
            register(conn, msg.getJSONObject("regInfo"));
            return;
        }
        Meeting.Member m = members.get(conn);
        Meeting meeting = m == null ? null : server.meetingOf(m.uuid);
        if (meeting == null) {
            if ("invite".equals(type)) {
                respond(conn, type, 434, "not registered in a meeting");
            }
            return;
        }
        Media md = media.computeIfAbsent(m, k -> new Media());
        switch (type) {
            case "invite":
                if (m.refusedCode != 0) {
                    respond(conn, type, m.refusedCode, m.refusedCode == 431 ? "meeting locked" : "meeting full");
                    return;
                }
                md.invited = true;
                answer(meeting, m, md, msg.getString("sdp"));
                JSONArray others = new JSONArray();
                for (Meeting.Member other : publishers(meeting, m)) {
                    for (String stream : media.get(other).published.keySet()) {
                        others.add(streamInfo(other, stream));
                    }
                }
                if (!others.isEmpty()) {
                    JSONObject added = new JSONObject(true);
                    added.put("type", "streamsAdded");
                    added.put("streams", others);
                    send(conn, added);
                }
                break;
            case "modify":
                if (msg.getString("sdp") != null) {
                    answer(meeting, m, md, msg.getString("sdp"));
                }
                JSONObject state = msg.getJSONObject("state");
                if (state != null && state.containsKey("video")) {
                    JSONObject relay = new JSONObject(true);
                    relay.put("type", state.getBooleanValue("video") ? "openVideo" : "closeVideo");
                    relay.put("stream", state.getString("stream"));
                    for (Meeting.Member other : publishers(meeting, m)) {
                        if (media.get(other).subscribed.contains(state.getString("stream"))) {
                            send(other.mediaConn, relay);
                        }
                    }
                }
                break;
            case "subscribe":
            case "unsubscribe":
                List<String> streams = msg.getJSONArray("streams") == null ? List.of()
                        : msg.getJSONArray("streams").toJavaList(String.class);
                if ("subscribe".equals(type)) {
                    md.subscribed.addAll(streams);
                } else {
                    md.subscribed.removeAll(streams);
                }
                answer(meeting, m, md, msg.getString("sdp"));
                break;
            case "hangup":
                server.leave(meeting, m);
                break;
            default:
                // answer (to an offer this server does not make) and info candidates need nothing
        }
    }

    private void register(WebSocket conn, JSONObject regInfo) {
        String uuid = regInfo == null ? null : regInfo.getString("memberUuid");
        Meeting meeting = server.meetingOf(uuid);
        JSONObject r = new JSONObject(true);
        r.put("type", "register");
        if (meeting == null || !String.valueOf(meeting.appointmentId).equals(regInfo.getString("appointmentId"))) {
            r.put("responseCode", 434);
            r.put("responseMsg", "no such meeting room");
        } else {
            Meeting.Member m = meeting.members.get(uuid);
            m.mediaConn = conn;
            members.put(conn, m);
            r.put("responseCode", 200);
            r.put("sessionId", "s-" + nextSession++);
        }
        send(conn, r);
    }

    /**
     * Answers an offer: records the streams it publishes (announcing the changes to the others), and
     * sends an answer with the offer's m-sections, the directions turned round, and the ssrc lines
     * of the streams the member subscribed to.
     */
    private void answer(Meeting meeting, Meeting.Member m, Media md, String offer) {
        if (offer == null) {
            return;
        }
        Map<String, Map<String, List<String>>> published = new LinkedHashMap<>();
        String kind = "";
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=ssrc:")) {
                String ssrc = line.substring(7, line.indexOf(' '));
                String stream = streamOf(offer, ssrc);
                if (stream != null) {
                    published.computeIfAbsent(stream, k -> new LinkedHashMap<>())
                            .computeIfAbsent(kind, k -> new ArrayList<>()).add(line);
                }
            }
        }
        List<String> gone = new ArrayList<>(md.published.keySet());
        gone.removeAll(published.keySet());
        List<String> added = new ArrayList<>(published.keySet());
        added.removeAll(md.published.keySet());
        md.published.clear();
        md.published.putAll(published);
        for (String stream : gone) {
            announceRemoved(meeting, m, stream);
        }
        for (String stream : added) {
            JSONObject push = new JSONObject(true);
            push.put("type", "streamsAdded");
            push.put("streams", List.of(streamInfo(m, stream)));
            push.put("stream", stream);
            for (Meeting.Member other : publishers(meeting, m)) {
                send(other.mediaConn, push);
            }
        }

        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(meeting.appointmentId).append(' ')
                .append(sdpVersion++).append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("a=group:")) {
                sdp.append(line).append("\r\n");
            }
        }
        sdp.append("a=msid-semantic: WMS");
        for (String stream : md.subscribed) {
            sdp.append(' ').append(stream);
        }
        sdp.append("\r\n");
        kind = null;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                appendSubscribed(meeting, md, kind, sdp);
                kind = line.substring(2, line.indexOf(' '));
                sdp.append(line).append("\r\n").append("a=ice-ufrag:").append(ufrag(m)).append("\r\na=setup:active\r\n");
                if (line.startsWith("m=application")) {
                    sdp.append("a=candidate:1 1 tcp 2122260223 127.0.0.1 ").append(server.getPort())
                            .append(" typ host tcptype passive\r\n");
                }
            } else if (kind != null && !line.startsWith("a=ssrc:") && !line.startsWith("a=setup:")) {
                sdp.append(turnRound(line)).append("\r\n");
            }
        }
        appendSubscribed(meeting, md, kind, sdp);
        JSONObject answer = new JSONObject(true);
        answer.put("type", "answer");
        answer.put("sdp", sdp.toString());
        send(m.mediaConn, answer);
    }

    /** The stream a "a=ssrc:N msid:STREAM TRACK" line names for the given ssrc. */
    private static String streamOf(String sdp, String ssrc) {
        String prefix = "a=ssrc:" + ssrc + " msid:";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).split(" ")[0];
            }
        }
        return null;
    }

    private void appendSubscribed(Meeting meeting, Media md, String kind, StringBuilder sdp) {
        if (kind == null) {
            return;
        }
        for (Meeting.Member other : meeting.members.values()) {
            Media om = media.get(other);
            if (om == null || om == md) {
                continue;
            }
            for (Map.Entry<String, Map<String, List<String>>> e : om.published.entrySet()) {
                if (md.subscribed.contains(e.getKey())) {
                    for (String line : e.getValue().getOrDefault(kind, List.of())) {
                        sdp.append(line).append("\r\n");
                    }
                }
            }
        }
    }

    private static String ufrag(Meeting.Member m) {
        return Integer.toHexString(m.uuid.hashCode());
    }

    /** A data channel opens: the ufrag in its address names the member. */
    void onDataOpen(WebSocket conn, String ufrag) {
        for (Meeting.Member m : media.keySet()) {
            if (ufrag(m).equals(ufrag)) {
                dataChannels.put(conn, m);
            }
        }
    }

    /**
     * A data channel message. {"type":"signal","content":{"cmd":"hd_video","feed_id":F}} moves the
     * member's HD slot to stream F (its own id: none): F is graded 5 (HD video) for it, the stream
     * that had the slot back to 3, both as netGrade.
     */
    void onData(WebSocket conn, JSONObject msg) {
        Meeting.Member m = dataChannels.get(conn);
        Media md = m == null ? null : media.get(m);
        JSONObject content = msg.getJSONObject("content");
        if (md == null || !"signal".equals(msg.getString("type")) || content == null
                || !"hd_video".equals(content.getString("cmd"))) {
            return;
        }
        String feed = content.getString("feed_id");
        if (md.hdFeed != null && !md.hdFeed.equals(feed)) {
            grade(m, md.hdFeed, 3);
        }
        md.hdFeed = m.uuid.equals(feed) ? null : feed;
        if (md.hdFeed != null) {
            grade(m, feed, 5);
        }
    }

    private static void grade(Meeting.Member m, String stream, int grade) {
        JSONObject g = new JSONObject(true);
        g.put("type", "netGrade");
        g.put("stream", stream);
        g.put("grade", grade);
        send(m.mediaConn, g);
    }

    private static String turnRound(String line) {
        switch (line) {
            case "a=sendonly":
                return "a=recvonly";
            case "a=recvonly":
                return "a=sendonly";
            default:
                return line;
        }
    }

    private static JSONObject streamInfo(Meeting.Member m, String stream) {
        JSONObject s = new JSONObject(true);
        s.put("id", stream);
        s.put("mtype", stream.startsWith("screen") ? "screen" : "main");
        s.put("display", m.displayName);
        return s;
    }

    /** The other members of the meeting whose invite was answered. */
    private List<Meeting.Member> publishers(Meeting meeting, Meeting.Member except) {
        List<Meeting.Member> list = new ArrayList<>();
        for (Meeting.Member other : meeting.members.values()) {
            Media om = media.get(other);
            if (other != except && om != null && om.invited && other.mediaConn != null) {
                list.add(other);
            }
        }
        return list;
    }

    private void announceRemoved(Meeting meeting, Meeting.Member m, String stream) {
        JSONObject push = new JSONObject(true);
        push.put("type", "streamsRemoved");
        push.put("stream", stream);
        for (Meeting.Member other : publishers(meeting, m)) {
            send(other.mediaConn, push);
            media.get(other).subscribed.remove(stream);
        }
    }

    /** The member's call ends: its streams are gone for the others. */
    void leave(Meeting.Member m) {
        Media md = media.remove(m);
        Meeting meeting = server.meetingOf(m.uuid);
        if (md != null && meeting != null) {
            for (String stream : md.published.keySet()) {
                announceRemoved(meeting, m, stream);
            }
        }
    }

    /** Ends the member's call from the server side (hangup with the given cause). */
    void hangUp(Meeting.Member m, int causeCode, String cause) {
        JSONObject h = new JSONObject(true);
        h.put("type", "hangup");
        h.put("causeCode", causeCode);
        h.put("cause", cause);
        send(m.mediaConn, h);
    }

    void onClose(WebSocket conn) {
        dataChannels.remove(conn);
        Meeting.Member m = members.remove(conn);
        if (m != null && m.mediaConn == conn) {
            m.mediaConn = null;
            leave(m);
        }
    }

    private static void respond(WebSocket conn, String request, int code, String msg) {
        JSONObject r = new JSONObject(true);
        r.put("type", "response");
        r.put("request", request);
        r.put("responseCode", code);
        r.put("responseMsg", msg);
        send(conn, r);
    }

    private static void send(WebSocket conn, JSONObject msg) {
        if (conn != null && conn.isOpen()) {
            conn.send(msg.toJSONString());
        }
    }
}
