/*
 * Connection-level events sent to onRTCConnectionEvent: peer link up or down, answer, media
 * negotiation result, data channel result, and signalling channel open or closed.
 */
package com.obravex.mediasdk.connection;

/**
 * 媒体连接事件
 */
public enum AMRTCMediaConnectionEvent {
    AMRTCMediaConnectionEventConnected,
    AMRTCMediaConnectionEventDisconnected,
    AMRTCMediaConnectionEventAnswer,
    AMRTCMediaConnectionEventMediaNegotiationSuccess,
    AMRTCMediaConnectionEventMediaNegotiationFailed,
    AMRTCMediaConnectionEventDataChannelConnected,
    AMRTCMediaConnectionEventDataChannelConnectedFailed,
    AMRTCMediaConnectionSignalingChannelStateOpen,
    AMRTCMediaConnectionSignalingChannelStateClose
}
