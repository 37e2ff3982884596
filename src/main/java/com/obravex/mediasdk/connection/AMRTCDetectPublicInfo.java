package com.obravex.mediasdk.connection;

/**
 * The public address a STUN/TURN server saw for this device, and the round trip to it.
 */
public class AMRTCDetectPublicInfo {
    public final String ip;
    public final String url;
    public final long rtt;

    public AMRTCDetectPublicInfo(String ip, String url, long rtt) {
        this.ip = ip;
        this.url = url;
        this.rtt = rtt;
    }
}
