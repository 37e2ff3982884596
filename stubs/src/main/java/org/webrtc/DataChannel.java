/* Stand-in for WebRTC (org.webrtc), whose native engine cannot run on this JVM: plain classes with only the members the
 * project calls; no media flows, no frames, no GL (see the README, "Stand-ins"). */
package org.webrtc;

import java.nio.ByteBuffer;

/** Keeps its state: CONNECTING until the PeerConnection's ICE connects, then OPEN; sends go nowhere. */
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

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        return true;
    }

    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        if (observer != null) observer.onStateChange();
    }

    public void dispose() {
        state = State.CLOSED;
        observer = null;
    }
}
