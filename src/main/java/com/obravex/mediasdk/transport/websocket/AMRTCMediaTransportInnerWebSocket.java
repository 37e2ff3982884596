package com.obravex.mediasdk.transport.websocket;

import com.alibaba.fastjson.JSONObject;

import okhttp3.OkHttpClient;

/**
 * The signalling WebSocket for meetings joined over the inner network; it registers with "outSide": false.
 */
public class AMRTCMediaTransportInnerWebSocket extends AMRTCMediaTransportWebSocket {

    public AMRTCMediaTransportInnerWebSocket(JSONObject rtcWsRegInfo, String bizType, boolean cmMeetingChannel, OkHttpClient client) {
        super(rtcWsRegInfo, bizType, cmMeetingChannel, client);
    }

    @Override
    protected boolean isOutSide() {
        return false;
    }
}
