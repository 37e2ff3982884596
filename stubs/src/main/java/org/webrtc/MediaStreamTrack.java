/* Stand-in for WebRTC (org.webrtc), whose native engine cannot run on this JVM: plain classes with only the members the
 * project calls; no media flows, no frames, no GL (see the README, "Stand-ins"). */
package org.webrtc;

/** A track keeps its id, kind and enabled state. */
public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() { return id; }

    public String kind() { return kind; }

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
