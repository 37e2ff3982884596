/* Stand-in for WebRTC (org.webrtc), whose native engine cannot run on this JVM: plain classes with only the members the
 * project calls; no media flows, no frames, no GL (see the README, "Stand-ins"). */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Keeps its sinks and a paused flag; no frames reach the sinks. */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();
    private boolean paused;

    public VideoTrack(String id) { super(id, "video"); }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    public void pause() { paused = true; }

    public void resume() { paused = false; }
}
