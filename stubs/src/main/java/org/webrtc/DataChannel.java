/* Stand-in for WebRTC (org.webrtc), whose native engine cannot run on this JVM: plain classes with only the members the
 * project calls; no media flows, no frames, no GL (see the README, "Stand-ins"). */
package org.webrtc;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its state: CONNECTING until the PeerConnection's ICE connects, then OPEN. Messages go to the far end the remote
 * description names for data (the host candidate of its application section, "a=candidate:... IP PORT typ host"), as
 * text frames over a WebSocket at ws://IP:PORT/sctp?ufrag=ICE-UFRAG&amp;label=LABEL; without one, sends go nowhere.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private Observer observer;
    private State state = State.CONNECTING;

    DataChannel(String label) { this.label = label; }

    public void registerObserver(Observer observer) { this.observer = observer; }

    public State state() { return state; }

    private WebSocketClient remote;
    private final List<String> pending = new ArrayList<>();

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        synchronized (pending) {
            if (remote != null && remote.isOpen()) remote.send(text);
            else if (remote != null) pending.add(text);
        }
        return true;
    }

    /** Opens the transport to the remote description's data candidate, if it names one. */
    void connectTo(String remoteSdp) {
        String ufrag = null;
        String address = null;
        boolean application = false;
        for (String line : remoteSdp.split("\r?\n")) {
            if (line.startsWith("m=")) application = line.startsWith("m=application");
            else if (application && line.startsWith("a=ice-ufrag:")) ufrag = line.substring("a=ice-ufrag:".length());
            else if (application && line.startsWith("a=candidate:") && line.contains(" typ host")) {
                String[] parts = line.split(" ");
                address = parts[4] + ":" + parts[5];
            }
        }
        if (address == null || remote != null) return;
        remote = new WebSocketClient(URI.create("ws://" + address + "/sctp?ufrag=" + ufrag + "&label=" + label)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                synchronized (pending) {
                    for (String text : pending) send(text);
                    pending.clear();
                }
            }

            @Override
            public void onMessage(String message) {
                Observer current = observer;
                if (current != null) {
                    current.onMessage(new Buffer(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)), false));
                }
            }

            @Override
            public void onClose(int code, String reason, boolean byRemote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        remote.connect();
    }

    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        if (newState == State.CLOSED && remote != null) remote.close();
        if (observer != null) observer.onStateChange();
    }

    public void dispose() {
        if (remote != null) remote.close();
        state = State.CLOSED;
        observer = null;
    }
}
