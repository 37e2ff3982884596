package com.obravex.mediasdk.connection;

/**
 * A STUN/TURN server that answered, and its round trip in ms.
 */
public class AMRTCDetectRelayInfo {
    public final String url;
    public final long rtt;

    public AMRTCDetectRelayInfo(String url, long rtt) {
        this.url = url;
        this.rtt = rtt;
    }
}
