/*
 * Runs the media connection against a Java-WebSocket server on loopback, which plays the
 * signalling side from a script. The server's thread queues each JSON message the client sends.
 * MeetingSide queues each connection and stream event as a string, and reacts as the meeting layer
 * would: it starts a local stream on connect, publishes it on change, and subscribes or
 * unsubscribes when remote streams come and go. next() and expect() each wait up to five seconds
 * and consume these queues in order, so a test reads as an exchange: register, invite, info,
 * answer, streamsAdded, subscribe, modify. connect() must run before reply(), because reply()
 * sends on the socket that onOpen stores.
 */
package com.obravex.mediasdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.render.AMRTCEglBase;
import com.obravex.mediasdk.stream.AMRTCMediaStream;
import com.obravex.mediasdk.stream.AMRTCMediaStreamEventCallback;
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions;
import com.obravex.mediasdk.stream.AMRTCMediaStreamState;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * AMRTCMediaConnection driven as the meeting SDK drives it, against a scripted signalling WebSocket on 127.0.0.1
 * (the README's "Media signalling"), over the org.webrtc stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AMRTCMediaConnectionTest {

    /**
     * Filled from the server thread, with one parsed object per client message, plus a synthetic
     * {"type":"closed"} when the socket closes.
     */
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    /**
     * Event strings compared verbatim by expect(), e.g. "hangup 603 kicked" or "error 432 meeting
     * full".
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Messages next() passed over while waiting for another type. Only the test thread touches
     * this list.
     */
    private final List<JSONObject> skipped = new ArrayList<>();
    /**
     * Written by the server thread in onOpen and read by the test thread in reply(), hence
     * volatile. A second connect() replaces it with the newer socket.
     */
    private volatile WebSocket socket;
    private WebSocketServer server;
    private AMRTCMediaConnection connection;

    /** Plays the meeting SDK's part (AMSDKMeetingManagerImpl's callback handler) and records what it hears. */
    private final class MeetingSide implements AMRTCMediaConnectionEventCallback, AMRTCMediaStreamEventCallback {
        @Override
        public void onRTCConnectionEvent(AMRTCMediaConnectionEvent event) {
            events.add(event.name());
            // On Connected, a local audio and video stream with id "u1" is built from the config's
            // video size and frame rate and handed to the connection. The invite's offer is later
            // checked for u1_audio and u1_video msid lines.
            if (event == AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected) {
                AMRTCMediaStreamOptions options = new AMRTCMediaStreamOptions.Builder().audio(true).video(true).id("u1")
                        .vHeight(AMRTCMediaConnectionConfig.getConfigVideoHeight())
                        .vWidth(AMRTCMediaConnectionConfig.getConfigVideoWidth())
                        .vFps(AMRTCMediaConnectionConfig.getConfigVideoFps()).local(true).build();
                new AMRTCMediaStream(options, this).initStream(connection);
            }
        }

        @Override
        public void onMediaStreamChange(AMRTCMediaStream stream, AMRTCMediaStreamState state) {
            // Every state change of the local stream leads to a publish call.
            connection.publishStream(stream);
        }

        @Override
        public void onCameraEvent(CameraEvent cameraEvent) {
        }

        @Override
        public void onStreamEvent(AMRTCMediaStreamEvent event, AMRTCMediaStream stream) {
            // The name, then the stream id, then "audio+video" track counts once a media stream
            // exists. For example, RemoteStreamAdded for u2 gives "…RemoteStreamAdded u2", while
            // the subscribe with one audio and one video track gives "…RemoteStreamSubscribed u2
            // 1+1".
            events.add(event.name() + " " + stream.getStreamId() + (stream.getMediaStream() == null ? ""
                    : " " + stream.getMediaStream().audioTracks.size() + "+" + stream.getMediaStream().videoTracks.size()));
            // Mirrors the meeting layer: these calls are what produce the "subscribe" and
            // "unsubscribe" messages the tests wait for.
            if (event == AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded) {
                connection.subscribeStream(stream);
            } else if (event == AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamRemoved) {
                connection.unsubscribeStream(stream);
            }
        }

        @Override
        public void onData(String data) {
        }

        @Override
        public void onHangUp(int code, String reason) {
            events.add("hangup " + code + " " + reason);
        }

        @Override
        public void onSignalError(int errorCode, String errorMsg) {
            events.add("error " + errorCode + " " + errorMsg);
        }

        @Override
        public void onWebRtcMsg(int message) {
        }

        @Override
        public void onRing(boolean ringBack) {
        }
    }

    @Before
    public void startServer() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        // Port 0 lets the OS pick a free port, which connect() reads back with getPort() for the
        // signalling URL.
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                socket = conn;
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                received.add(JSON.parseObject("{\"type\":\"closed\"}"));
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                // Every client text frame is expected to be a JSON object; its "type" field is
                // what next() matches on.
                received.add(JSON.parseObject(message));
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        // start() runs the server on its own thread, so the test waits up to five seconds for
        // onStart before any client can be pointed at the port.
        assertTrue(started.await(5, TimeUnit.SECONDS));
    }

    @After
    public void stopServer() throws Exception {
        server.stop(1000);
    }

    /** Creates the connection as the meeting SDK does (AMSDKMeetingManagerImpl.initMediaConnection) and connects it. */
    private void connect() {
        // The registration info inside rtcWsRegInfo is what the client sends in its register
        // message (memberUuid u1 is asserted later). The signalling server is this test server's
        // port, and the ICE server list is empty.
        JSONObject params = JSON.parseObject("{\"bizInfo\":{\"bizType\":\"conference\",\"participant\":\"u1\",\"room\":\"r1\"},"
                + "\"rtcWsRegInfo\":{\"shouldRegisterBack\":true,\"signalingServer\":\"http://127.0.0.1:" + server.getPort()
                + "/\",\"regInfo\":{\"appointmentId\":\"a1\",\"memberUuid\":\"u1\",\"token\":\"t1\",\"zone\":\"z\"}},\"iceServices\":[]}");
        // Simulcast and the data channel are turned on here. joinAndSubscribe asserts an
        // ssrc-group:SIM line in the offer and a DataChannelConnected event.
        AMRTCMediaConnectionConfig config = new AMRTCMediaConnectionConfig.Builder()
                .mediaConnectionMode(AMRTCMediaConnectionMode.AMRTCMediaConnectionModeClient).captureToTexture(true)
                .enableBeautify(false).context(RuntimeEnvironment.getApplication()).isOutSide(true).okHttpClient(null)
                .eglBase(new AMRTCEglBase()).mediaConfigs(null).dataChannelFlag(true).enableVideoHwAcceleration(false)
                .useSimulcast(true).clientType("android").enableLogger(false).enableBWE(true).enableAudioProximity(false)
                .useSpeakerLouder(true).build();
        connection = new AMRTCMediaConnection(new MeetingSide(), params, config, null, null);
        connection.connect();
    }

    /** Connects, answers the invite and subscribes to a remote stream u2 (one audio and one video track). */
    private void joinAndSubscribe() throws Exception {
        connect();
        JSONObject register = next("register");
        assertEquals("SaturnMediaWs", register.getString("bizType"));
        assertEquals("u1", register.getJSONObject("regInfo").getString("memberUuid"));
        // Accepting registration with session id s-1; getSessionId() is later expected to return
        // it.
        reply("{\"type\":\"register\",\"responseCode\":200,\"sessionId\":\"s-1\"}");
        expect("AMRTCMediaConnectionSignalingChannelStateOpen");
        expect("AMRTCMediaConnectionEventConnected");

        JSONObject invite = next("invite");
        String offer = invite.getString("sdp");
        assertEquals("u1", invite.getJSONObject("bizInfo").getString("participant"));
        assertTrue(offer, offer.contains("m=audio") && offer.contains("m=video") && offer.contains("a=ssrc-group:SIM"));
        // (?s) lets . cross line breaks, so this requires a u1 audio ssrc line somewhere before a
        // u1 video ssrc line in the offer.
        assertTrue(offer, offer.matches("(?s).*a=ssrc:\\d+ msid:u1 u1_audio.*a=ssrc:\\d+ msid:u1 u1_video.*"));
        // The first info message is expected to carry a local ICE candidate string.
        assertNotNull(next("info").getJSONObject("content").getJSONObject("candidate").getString("candidate"));
        // The answer carries no remote tracks, since only the local stream is being negotiated at
        // this point.
        reply(answer(""));
        expect("AMRTCMediaConnectionEventMediaNegotiationSuccess");
        expect("AMRTCMediaConnectionEventDataChannelConnected");
        assertEquals("s-1", connection.getSessionId());

        reply("{\"type\":\"streamsAdded\",\"streams\":[{\"id\":\"u2\",\"mtype\":\"main\",\"display\":\"Bob\"}],\"stream\":\"u2\"}");
        expect("AMRTCMediaConnectionEventRemoteStreamAdded u2");
        JSONObject subscribe = next("subscribe");
        assertEquals("[\"u2\"]", subscribe.getJSONArray("streams").toJSONString());
        // Answering the subscribe with u2's two ssrc lines is what gives the subscribed stream one
        // audio and one video track, hence "1+1".
        reply(answer("u2"));
        expect("AMRTCMediaConnectionEventRemoteStreamSubscribed u2 1+1");
        // After the subscribe, the client sends a modify asking for u2's video.
        assertEquals("{\"stream\":\"u2\",\"video\":true}", next("modify").getJSONObject("state").toJSONString());
    }

    @Test
    public void negotiatesPublishesSubscribesAndHangsUp() throws Exception {
        joinAndSubscribe();

        // A non-200 response to a request reaches the meeting side as a signal error carrying the
        // code and message.
        reply("{\"type\":\"response\",\"request\":\"modify\",\"responseCode\":432,\"responseMsg\":\"meeting full\"}");
        expect("error 432 meeting full");
        reply("{\"type\":\"streamsRemoved\",\"stream\":\"u2\"}");
        // The removed stream still holds its subscribed media, so the track counts are still
        // appended.
        expect("AMRTCMediaConnectionEventRemoteStreamRemoved u2 1+1");
        next("unsubscribe");
        reply(answer(""));
        expect("AMRTCMediaConnectionEventRemoteStreamUnSubscribed u2");
        reply("{\"type\":\"hangup\",\"causeCode\":603,\"cause\":\"kicked\"}");
        expect("hangup 603 kicked");

        // Disconnecting sends a hangup and then closes the socket, which the server turns into the
        // "closed" marker.
        connection.disconnect();
        next("hangup");
        next("closed");
    }

    @Test
    public void refusedRegistrationAndALostChannelReachTheMeeting() throws Exception {
        connect();
        next("register");
        // A refused registration reaches the meeting side as a hangup with the server's code and
        // message, not as a signal error.
        reply("{\"type\":\"register\",\"responseCode\":434,\"responseMsg\":\"no such meeting room\"}");
        expect("hangup 434 no such meeting room");
        connection.disconnect();

        connect();
        next("register");
        reply("{\"type\":\"register\",\"responseCode\":200,\"sessionId\":\"s-2\"}");
        expect("AMRTCMediaConnectionSignalingChannelStateOpen");
        // The server side drops the socket to simulate a lost channel; the client is expected to
        // report the channel as closed.
        socket.close();
        expect("AMRTCMediaConnectionSignalingChannelStateClose");
        connection.disconnect();
    }

    @Test
    public void statsReportEachSentAndReceivedTrack() throws Exception {
        joinAndSubscribe();
        final BlockingQueue<AMRTCStatsReport[]> reports = new LinkedBlockingQueue<>();
        // On failure an empty array is queued, so the loop finds no tracks and the set comparison
        // fails instead of waiting.
        connection.getInstantStatusForMedia((success, statsReports) -> reports.add(success ? statsReports : new AMRTCStatsReport[0]));
        Set<String> tracks = new HashSet<>();
        // Each report must be of type "ssrc". Its name/value pairs are flattened into one object,
        // and the presence of bytesSent marks a sent track; a u1_audio report with bytesSent
        // becomes "u1_audio sent".
        for (AMRTCStatsReport report : reports.poll(5, TimeUnit.SECONDS)) {
            assertEquals("ssrc", report.type);
            JSONObject values = new JSONObject();
            for (AMRTCStatsReport.AMRTCValue value : report.values) {
                values.put(value.name, value.value);
            }
            tracks.add(values.getString("trackId") + (values.containsKey("bytesSent") ? " sent" : " received"));
        }
        assertEquals(new HashSet<>(List.of("u1_audio sent", "u1_video sent", "u2_audio received", "u2_video received")), tracks);
        connection.disconnect();
    }

    /** An answer to the client's offer that carries the given remote stream's two tracks ("" for none). */
    private static String answer(String stream) {
        // Three media sections (audio, video, application), joined with CRLF. For stream "u2",
        // fixed ssrc lines with msid "u2 u2_audio" and "u2 u2_video" are added under audio and
        // video.
        String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=sendrecv\r\n"
                + (stream.isEmpty() ? "" : "a=ssrc:2000000001 msid:" + stream + " " + stream + "_audio\r\n")
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=sendrecv\r\n"
                + (stream.isEmpty() ? "" : "a=ssrc:2000000002 msid:" + stream + " " + stream + "_video\r\n")
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:data\r\n";
        JSONObject message = new JSONObject();
        message.put("type", "answer");
        message.put("sdp", sdp);
        return message.toJSONString();
    }

    private void reply(String message) {
        socket.send(message);
    }

    /** The next message of this type the client sent; messages of other types are set aside. */
    private JSONObject next(String type) throws InterruptedException {
        // Set-aside messages are checked first, oldest first. Removing inside the for-each is
        // followed straight away by return, so the iteration never continues past the removal.
        for (JSONObject message : skipped) {
            if (type.equals(message.getString("type"))) {
                skipped.remove(message);
                return message;
            }
        }
        while (true) {
            // Each wait is up to five seconds; a timeout fails with the type sought and everything
            // set aside so far.
            JSONObject message = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + type + " message; set aside: " + skipped, message);
            if (type.equals(message.getString("type"))) {
                return message;
            }
            // Messages of other types are kept, in arrival order, for a later next() call rather
            // than dropped.
            skipped.add(message);
        }
    }

    /** The given event comes (others before it are passed over). */
    private void expect(String event) throws InterruptedException {
        // Unlike next(), non-matching events are discarded for good; they are collected only to
        // show in the failure message.
        List<String> seen = new ArrayList<>();
        while (true) {
            String next = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + event + " after " + seen, next);
            if (next.equals(event)) {
                return;
            }
            seen.add(next);
        }
    }
}
