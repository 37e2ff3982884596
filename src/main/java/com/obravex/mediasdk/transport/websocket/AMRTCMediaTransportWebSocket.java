/*
 * Runs the signalling channel over one OkHttp WebSocket and reports to one Listener. onOpen
 * registers, the first register reply settles success or refusal, and all other parsed messages
 * are forwarded; send works only after registration. Every close or failure ends in closed(),
 * which reports onClosed after registration and onConnectFailed before it. The state fields are
 * volatile, as OkHttp calls the listener on its own threads.
 */
package com.obravex.mediasdk.transport.websocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.transport.AMRTCMediaTransport;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The signalling channel as a WebSocket (OkHttp) to rtcWsRegInfo.signalingServer. On open it sends the register
 * message; the server's register reply (responseCode 200 and a sessionId) makes the channel connected.
 */
public class AMRTCMediaTransportWebSocket extends AMRTCMediaTransport {
    private static final String TAG = "AMRTCMediaTransportWebSocket";

    private final JSONObject mRegInfo;
    private final String mBizType;
    private final boolean mCmMeetingChannel;
    private final OkHttpClient mClient;
    private volatile Listener mListener;
    private volatile WebSocket mWebSocket;
    private volatile String mSessionId;
    private volatile boolean mConnected;

    public AMRTCMediaTransportWebSocket(JSONObject rtcWsRegInfo, String bizType, boolean cmMeetingChannel, OkHttpClient client) {
        mRegInfo = rtcWsRegInfo == null ? new JSONObject() : rtcWsRegInfo;
        mBizType = bizType;
        mCmMeetingChannel = cmMeetingChannel;
        mClient = client == null ? new OkHttpClient() : client;
    }

    /**
     * true for the outside (cloud) channel; the inner form says false in its register message.
     */
    protected boolean isOutSide() {
        return true;
    }

    @Override
    public void connect(Listener listener) {
        // The listener is replaced even when a socket already exists, so later callbacks go to the
        // newest caller.
        mListener = listener;
        // An existing socket is reused: the new listener hears onConnected now if registration has
        // succeeded, otherwise it waits for the pending reply.
        if (mWebSocket != null) {
            if (mConnected) {
                listener.onConnected();
            }
            return;
        }
        // A missing or malformed URL makes the request builder throw; the catch reports causeCode
        // -1 and leaves mWebSocket null, so connect can be tried again.
        String url = mRegInfo.getString("signalingServer");
        AMRTCLogger.info(TAG, "connect " + url);
        try {
            mWebSocket = mClient.newWebSocket(new Request.Builder().url(url).build(), new SocketListener());
        } catch (Exception e) {
            JSONObject reason = new JSONObject();
            reason.put("causeCode", -1);
            reason.put("cause", "bad signalling server " + url + ": " + e.getMessage());
            listener.onConnectFailed(reason);
        }
    }

    @Override
    public boolean send(JSONObject message) {
        // Read once into a local so a concurrent disconnect cannot null it between the check and
        // the send.
        WebSocket webSocket = mWebSocket;
        if (webSocket == null || !mConnected) {
            AMRTCLogger.warn(TAG, "not connected, drop " + message.getString("type"));
            return false;
        }
        return webSocket.send(message.toJSONString());
    }

    @Override
    public void disconnect() {
        WebSocket webSocket = mWebSocket;
        // Listener and state are cleared before closing, so the close event that follows fails
        // closed()'s checks and nothing is reported.
        mListener = null;
        mConnected = false;
        mWebSocket = null;
        if (webSocket != null) {
            webSocket.close(1000, "disconnect");
        }
    }

    @Override
    public String getSessionId() {
        return mSessionId;
    }

    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // The socket can open (and the register reply arrive) before newWebSocket's result is stored.
            if (mListener != null) mWebSocket = webSocket; // not after disconnect
            JSONObject register = new JSONObject();
            register.put("type", "register");
            register.put("bizType", mBizType);
            register.put("shouldRegisterBack", mRegInfo.getBooleanValue("shouldRegisterBack"));
            register.put("regInfo", mRegInfo.getJSONObject("regInfo"));
            register.put("outSide", isOutSide());
            register.put("cmMeetingChannel", mCmMeetingChannel);
            // Sent straight on the socket, because send() would drop it while mConnected is still
            // false.
            webSocket.send(register.toJSONString());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Listener listener = mListener;
            JSONObject message;
            try {
                message = JSON.parseObject(text);
            } catch (Exception e) {
                AMRTCLogger.warn(TAG, "not a JSON message: " + text);
                return;
            }
            // Drops messages after disconnect and from a socket that was replaced or refused.
            if (message == null || listener == null || webSocket != mWebSocket) {
                return;
            }
            // Only a "register" message before connection is treated as the reply; once connected,
            // one is forwarded like any other message.
            if (!mConnected && "register".equals(message.getString("type"))) {
                // getIntValue yields 0 for an absent responseCode, so such a reply counts as
                // refused with causeCode 0.
                if (message.getIntValue("responseCode") == 200) {
                    mSessionId = message.getString("sessionId");
                    mConnected = true;
                    listener.onConnected();
                } else {
                    // Cleared before close so the coming onClosed is ignored by closed() and the
                    // refusal is reported once, here.
                    mWebSocket = null;
                    webSocket.close(1000, "register refused");
                    JSONObject reason = new JSONObject();
                    reason.put("causeCode", message.getIntValue("responseCode"));
                    reason.put("cause", message.getString("responseMsg"));
                    listener.onConnectFailed(reason);
                }
                return;
            }
            listener.onMessage(message);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            closed(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            AMRTCLogger.error(TAG, "signalling socket failed", t);
            // -1 is used as the code for transport failures; a null exception message is passed as
            // the text "null".
            closed(webSocket, -1, String.valueOf(t.getMessage()));
        }

        private void closed(WebSocket webSocket, int code, String reason) {
            Listener listener = mListener;
            // Only the current socket with a live listener is reported, so a replaced, refused or
            // disconnected socket ends silently.
            if (webSocket != mWebSocket || listener == null) {
                return;
            }
            // A channel that closes before the register reply is reported as a failed connect
            // carrying the close code, not as onClosed.
            boolean wasConnected = mConnected;
            mConnected = false;
            mWebSocket = null;
            if (wasConnected) {
                listener.onClosed();
            } else {
                JSONObject cause = new JSONObject();
                cause.put("causeCode", code);
                cause.put("cause", reason);
                listener.onConnectFailed(cause);
            }
        }
    }
}
