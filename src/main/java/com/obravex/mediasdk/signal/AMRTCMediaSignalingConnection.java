/*
 * Turns the connection's outgoing calls into typed JSON messages on the transport, and hands the
 * transport's events and incoming messages to one callback. connect registers this object as the
 * transport's listener. Every outgoing message is built by message, which sets "type" and the SDP
 * text, and then goes out through send. Incoming messages are routed by their "type". disconnect
 * stops delivery by clearing the callback, which each listener method reads once into a local
 * before using it.
 */
package com.obravex.mediasdk.signal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.transport.AMRTCMediaTransport;

import java.util.List;

import org.webrtc.SessionDescription;

/**
 * The media signalling of one connection over its transport: builds the messages AMRTCMediaConnection sends and hands
 * the server's messages to the callback. The wire format is in the README, "Media signalling".
 */
public class AMRTCMediaSignalingConnection implements AMRTCMediaTransport.Listener {
    private static final String TAG = "AMRTCMediaSignalingConnection";

    private final AMRTCMediaTransport mTransport;
    /**
     * volatile so that clearing the callback in disconnect is seen by the thread that calls the
     * listener methods.
     */
    private volatile AMRTCMediaSignalingConnectionCallback mCallback;
    private final boolean mUseMediaToInitSignaling;
    private final JSONObject mBizInfo;
    private final JSONObject mBizHeader;
    private final String mClientType;
    /**
     * Set by the first "answer" message and never reset, so answerSignaling gets first = true
     * exactly once per instance.
     */
    private boolean mAnswered;

    public AMRTCMediaSignalingConnection(AMRTCMediaTransport transport, AMRTCMediaSignalingConnectionCallback callback,
                                         boolean useMediaToInitSignaling, JSONObject bizInfo, JSONObject bizHeader,
                                         String clientType, boolean cmMeetingChannel) {
        mTransport = transport;
        mCallback = callback;
        mUseMediaToInitSignaling = useMediaToInitSignaling;
        mBizInfo = bizInfo;
        mBizHeader = bizHeader;
        mClientType = clientType;
    }

    public void connect() {
        mTransport.connect(this);
    }

    /**
     * Stops handing messages to the callback; the transport's owner closes the transport.
     */
    public void disconnect() {
        mCallback = null;
    }

    public void sendInviteMessageWithSDP(SessionDescription sdp) {
        JSONObject message = message("invite", sdp);
        // Only the invite carries bizInfo, bizHeader, clientType and the initByMedia flag.
        message.put("bizInfo", mBizInfo);
        message.put("bizHeader", mBizHeader);
        message.put("clientType", mClientType);
        message.put("initByMedia", mUseMediaToInitSignaling);
        send(message);
    }

    /**
     * @param sdp   a new local offer, or null
     * @param state a track state {stream, video|audio}, or null
     */
    public void sendModifyMessageWithSDP(SessionDescription sdp, JSONObject state) {
        JSONObject message = message("modify", sdp);
        message.put("state", state);
        send(message);
    }

    public void sendAnswerMessageWithSDP(SessionDescription sdp) {
        send(message("answer", sdp));
    }

    public void sendSubscribeMessageWithSDP(SessionDescription sdp, List<String> streamIds) {
        JSONObject message = message("subscribe", sdp);
        // The ids are copied into a JSONArray under "streams"; a null list throws here.
        message.put("streams", new JSONArray(new java.util.ArrayList<Object>(streamIds)));
        send(message);
    }

    public void sendUnSubscribeMessageWithSDP(SessionDescription sdp, List<String> streamIds) {
        JSONObject message = message("unsubscribe", sdp);
        message.put("streams", new JSONArray(new java.util.ArrayList<Object>(streamIds)));
        send(message);
    }

    /**
     * @param info    what the content is ("candidate")
     * @param content {"candidate": {sdpMLineIndex, sdpMid, candidate}} or {"candidate": "end-of-candidates"}
     */
    public void sendInfoMessageWithSDP(String info, JSONObject content) {
        // Info messages carry no SDP, so message() leaves "sdp" out.
        JSONObject message = message("info", null);
        message.put("info", info);
        message.put("content", content);
        send(message);
    }

    public void sendHangup() {
        send(message("hangup", null));
    }

    private static JSONObject message(String type, SessionDescription sdp) {
        JSONObject message = new JSONObject();
        message.put("type", type);
        if (sdp != null) {
            // Only the SDP text goes on the wire; its kind comes from the message type.
            message.put("sdp", sdp.description);
        }
        return message;
    }

    private void send(JSONObject message) {
        AMRTCLogger.info(TAG, "send " + message.getString("type"));
        // The transport's boolean result is not checked, so when the channel is not open the
        // message is not sent and the caller gets no error.
        mTransport.send(message);
    }

    @Override
    public void onConnected() {
        AMRTCMediaSignalingConnectionCallback callback = mCallback;
        if (callback != null) {
            // On connect the callback first hears that the channel is open and then that
            // signalling is connected; on failure, connectSignaling(false) comes before the
            // reason.
            callback.onGetSignalChannelOpenState(true);
            callback.connectSignaling(true);
        }
    }

    @Override
    public void onConnectFailed(JSONObject reason) {
        AMRTCMediaSignalingConnectionCallback callback = mCallback;
        if (callback != null) {
            callback.connectSignaling(false);
            callback.signalingConnectedFailed(reason);
        }
    }

    @Override
    public void onClosed() {
        AMRTCMediaSignalingConnectionCallback callback = mCallback;
        if (callback != null) {
            callback.onGetSignalChannelOpenState(false);
        }
    }

    @Override
    public void onMessage(JSONObject message) {
        AMRTCMediaSignalingConnectionCallback callback = mCallback;
        if (callback == null) {
            return;
        }
        // String.valueOf turns a missing type into "null", which reaches the default branch
        // instead of throwing in the switch.
        String type = String.valueOf(message.getString("type"));
        AMRTCLogger.info(TAG, "received " + type);
        // Every message, of any type, goes to onGetSignalStateToSls before it is dispatched.
        callback.onGetSignalStateToSls(message);
        switch (type) {
            case "answer":
                boolean first = !mAnswered;
                mAnswered = true;
                // The SDP is wrapped as an ANSWER description; first is true only for the first
                // answer, and any later answer gets false.
                callback.answerSignaling(new SessionDescription(SessionDescription.Type.ANSWER, message.getString("sdp")), first);
                break;
            case "offer":
                callback.getRemoteSdp(message.getString("sdp"), "offer", message);
                break;
            case "streamsAdded":
                callback.getStreamChange(message, true, message.getString("stream"));
                break;
            case "streamsRemoved":
                callback.getStreamChange(message, false, message.getString("stream"));
                break;
            case "ringback":
                callback.ringSignaling(message);
                break;
            case "hangup":
                callback.hangupSignaling(message, true);
                break;
            case "response":
                // A response with code 200 is dropped. Any other code, including a missing one
                // (read as 0), goes to getSignalResponseError.
                if (message.getIntValue("responseCode") != 200) {
                    callback.getSignalResponseError(message);
                }
                break;
            case "netGrade":
                callback.onNetGrade(message);
                break;
            case "netWeak":
                callback.onNetWeak(message);
                break;
            case "closeVideo":
                callback.onCloseVideo(message);
                break;
            case "openVideo":
                callback.onOpenVideo(message);
                break;
            case "channel":
                // A missing "open" field is read as false.
                callback.onGetSignalChannelOpenState(message.getBooleanValue("open"));
                break;
            default:
                AMRTCLogger.warn(TAG, "unknown signalling message " + type);
                break;
        }
    }
}
