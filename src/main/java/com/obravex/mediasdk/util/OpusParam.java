package com.obravex.mediasdk.util;

/**
 * Opus settings written into the SDP's opus fmtp line by ALSdpUtils.al_sdpByModifyOpusParam.
 */
public class OpusParam {
    public int maxAverageBitrate;
    public int maxPlaybackRate;
    public int minPtime;
    public boolean stereo;
    public boolean useDtx;
    public boolean useInbandFec;
    public boolean nack;
    /**
     * AA FEC version, 0 = off.
     */
    public int aaFec;
}
