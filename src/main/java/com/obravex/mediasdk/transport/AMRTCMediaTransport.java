package com.obravex.mediasdk.transport;

import com.alibaba.fastjson.JSONObject;

/**
 * Carries the media signalling messages (JSON objects, see the README's "Media signalling") to and from the server.
 * One listener at a time. A transport the app injects stays the app's: the media connection does not disconnect it.
 */
public abstract class AMRTCMediaTransport {

    public interface Listener {
        /**
         * The server accepted the registration; messages can flow.
         */
        void onConnected();

        /**
         * The channel could not be opened or the registration was refused: {causeCode, cause}.
         */
        void onConnectFailed(JSONObject reason);

        void onMessage(JSONObject message);

        /**
         * The channel closed after it had been connected.
         */
        void onClosed();
    }

    private boolean mCreateByApp;

    public void setCreateByApp(boolean createByApp) {
        mCreateByApp = createByApp;
    }

    public boolean isCreateByApp() {
        return mCreateByApp;
    }

    public abstract void connect(Listener listener);

    /**
     * @return false when the channel is not open
     */
    public abstract boolean send(JSONObject message);

    public abstract void disconnect();

    /**
     * The id the server gave at registration, or null before.
     */
    public abstract String getSessionId();
}
