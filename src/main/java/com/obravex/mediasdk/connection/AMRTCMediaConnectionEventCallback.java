/*
 * Receives what a media connection reports: connection and stream events, data-channel text,
 * hang-up and signalling errors with codes, WebRTC messages and ringing.
 */
package com.obravex.mediasdk.connection;

import com.obravex.mediasdk.stream.AMRTCMediaStream;

/**
 * 媒体连接回调
 */
public interface AMRTCMediaConnectionEventCallback {

    void onRTCConnectionEvent(AMRTCMediaConnectionEvent event);

    void onStreamEvent(AMRTCMediaStreamEvent event, AMRTCMediaStream mediaStream);

    void onData(String data);

    void onHangUp(int code, String reason);

    void onSignalError(int errorCode, String errorMsg);

    void onWebRtcMsg(int message);

    void onRing(boolean ringBack);
}
