package com.obravex.mediasdk.connection;

import com.obravex.mediasdk.stream.AMRTCMediaStream;

/**
 * A stream action ("publish", "unPublish", "subscribe", "unSubscribe") kept until signalling is STABLE.
 */
public class AMRTCMediaStreamAction {
    public final String mediaAction;
    public final AMRTCMediaStream mediaStream;

    public AMRTCMediaStreamAction(String mediaAction, AMRTCMediaStream mediaStream) {
        this.mediaAction = mediaAction;
        this.mediaStream = mediaStream;
    }

    @Override
    public String toString() {
        return mediaAction + " " + (mediaStream == null ? null : mediaStream.getStreamId());
    }
}
