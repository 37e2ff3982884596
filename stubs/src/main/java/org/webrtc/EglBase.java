/* Stand-in for WebRTC (org.webrtc), whose native engine cannot run on this JVM: plain classes with only the members the
 * project calls; no media flows, no frames, no GL (see the README, "Stand-ins"). */
package org.webrtc;

/** No EGL: a context object to pass around. */
public class EglBase {
    public static final int[] CONFIG_PLAIN = new int[0];

    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() {
    }
}
