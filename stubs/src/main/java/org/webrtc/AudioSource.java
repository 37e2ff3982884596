/* Stand-in for WebRTC (org.webrtc), whose native engine cannot run on this JVM: plain classes with only the members the
 * project calls; no media flows, no frames, no GL (see the README, "Stand-ins"). */
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
