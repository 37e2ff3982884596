/* Stand-in for WebRTC (org.webrtc), whose native engine cannot run on this JVM: plain classes with only the members the
 * project calls; no media flows, no frames, no GL (see the README, "Stand-ins"). */
package org.webrtc;

/** A frame's size and rotation only; the stand-in never produces frames. */
public class VideoFrame {
    private final int width;
    private final int height;
    private final int rotation;

    public VideoFrame(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public int getRotation() { return rotation; }

    public int getRotatedWidth() { return rotation % 180 == 0 ? width : height; }

    public int getRotatedHeight() { return rotation % 180 == 0 ? height : width; }
}
