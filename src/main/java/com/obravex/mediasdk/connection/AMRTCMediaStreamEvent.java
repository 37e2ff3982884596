/*
 * Remote stream events passed with the stream to onStreamEvent: added, removed, subscribed,
 * unsubscribed, not receiving or receiving, and net grade or weakness.
 */
package com.obravex.mediasdk.connection;

/**
 * 流事件
 */
public enum AMRTCMediaStreamEvent {
    AMRTCMediaConnectionEventRemoteStreamAdded,
    AMRTCMediaConnectionEventRemoteStreamRemoved,
    AMRTCMediaConnectionEventRemoteStreamSubscribed,
    AMRTCMediaConnectionEventRemoteStreamUnSubscribed,
    AMRTCMediaConnectionEventRemoteStreamNotReceive,
    AMRTCMediaConnectionEventRemoteStreamReceive,
    AMRTCMediaConnectionEventNetGrade,
    AMRTCMediaConnectionEventNetWeak
}
