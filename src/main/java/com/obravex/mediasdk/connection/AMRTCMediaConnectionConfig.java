/*
 * Holds the settings a media connection is built with, filled in through Builder and read through
 * getters. Builder writes into one config object it creates up front, and build returns that
 * object. mediaConfigs is the exception: it writes the static camera values at once, whether or
 * not build is ever called, and the static getters return the latest values to every reader.
 */
package com.obravex.mediasdk.connection;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.render.AMRTCEglBase;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * 媒体连接配置。The camera size and frame rate are process-wide: the last config built with media configs
 * ({"aMVideoWidth", "aMVideoHeight", "aMVideoFps"}) sets them, and streams read them through the static getters.
 */
public class AMRTCMediaConnectionConfig {
    private static final String TAG = "AMRTCMediaConnectionConfig";
    /**
     * These are the defaults, 640x480 at 20 fps, until a mediaConfigs call supplies positive
     * values.
     */
    private static int sVideoWidth = 640;
    private static int sVideoHeight = 480;
    private static int sVideoFps = 20;

    /**
     * The mode stays Client unless the builder sets another one.
     */
    private AMRTCMediaConnectionMode mediaConnectionMode = AMRTCMediaConnectionMode.AMRTCMediaConnectionModeClient;
    // Engine options (texture capture, EGL context, hardware video, logging, bandwidth estimation): kept with the config;
    // the stand-in engine takes none of them.
    private boolean captureToTexture;
    private boolean enableBeautify;
    private Context context;
    private boolean outSide;
    private OkHttpClient okHttpClient;
    private AMRTCEglBase eglBase;
    private boolean dataChannelFlag;
    private boolean enableVideoHwAcceleration;
    private boolean useSimulcast;
    private String clientType;
    private boolean enableLogger;
    private boolean enableBWE;
    private boolean enableAudioProximity;
    private boolean useSpeakerLouder;
    /**
     * Created empty with the config, and getSubscribeIds returns this same list; no builder method
     * adds to it.
     */
    private final List<String> subscribeIds = new ArrayList<>();

    public static int getConfigVideoWidth() {
        return sVideoWidth;
    }

    public static int getConfigVideoHeight() {
        return sVideoHeight;
    }

    public static int getConfigVideoFps() {
        return sVideoFps;
    }

    public AMRTCMediaConnectionMode getMediaConnectionMode() {
        return mediaConnectionMode;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public Context getContext() {
        return context;
    }

    public boolean isOutSide() {
        return outSide;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public boolean isDataChannelFlag() {
        return dataChannelFlag;
    }

    public boolean isUseSimulcast() {
        return useSimulcast;
    }

    public String getClientType() {
        return clientType;
    }

    public boolean isEnableAudioProximity() {
        return enableAudioProximity;
    }

    public boolean isUseSpeakerLouder() {
        return useSpeakerLouder;
    }

    /**
     * No caller limits subscriptions: the list stays empty and the limit off.
     */
    public List<String> getSubscribeIds() {
        return subscribeIds;
    }

    /**
     * Fixed answers: this getter and the ones below return constants whatever the builder was
     * given.
     */
    public boolean isEnableSubscribeLimit() {
        return false;
    }

    public boolean isCmMeetingChannel() {
        return false;
    }

    public boolean isAudioEnable() {
        return true;
    }

    public boolean isOpenMic() {
        return true;
    }

    public boolean convertProjectorSdp() {
        return false;
    }

    public static final class Builder {
        /**
         * One config per Builder: reusing a Builder for a second connection also changes the
         * config already handed out, and two build calls return the same object.
         */
        private final AMRTCMediaConnectionConfig config = new AMRTCMediaConnectionConfig();

        public Builder mediaConnectionMode(AMRTCMediaConnectionMode val) {
            config.mediaConnectionMode = val;
            return this;
        }

        public Builder captureToTexture(boolean val) {
            config.captureToTexture = val;
            return this;
        }

        public Builder enableBeautify(boolean val) {
            config.enableBeautify = val;
            return this;
        }

        public Builder context(Context val) {
            config.context = val;
            return this;
        }

        public Builder isOutSide(boolean val) {
            config.outSide = val;
            return this;
        }

        public Builder okHttpClient(OkHttpClient val) {
            config.okHttpClient = val;
            return this;
        }

        public Builder eglBase(AMRTCEglBase val) {
            config.eglBase = val;
            return this;
        }

        /**
         * Takes the camera size and frame rate from the JSON; absent or unreadable keys keep the current values.
         */
        public Builder mediaConfigs(String val) {
            // Null or empty JSON leaves all three values untouched.
            if (TextUtils.isEmpty(val)) {
                return this;
            }
            try {
                // fastjson's getIntValue gives 0 for a missing key, so missing, zero and negative
                // values all keep the current setting; if a later line throws, the assignments
                // before it stay.
                JSONObject json = JSON.parseObject(val);
                // For example, {"aMVideoWidth":1280,"aMVideoFps":0} on the defaults gives 1280x480
                // at 20 fps.
                sVideoWidth = json.getIntValue("aMVideoWidth") > 0 ? json.getIntValue("aMVideoWidth") : sVideoWidth;
                sVideoHeight = json.getIntValue("aMVideoHeight") > 0 ? json.getIntValue("aMVideoHeight") : sVideoHeight;
                sVideoFps = json.getIntValue("aMVideoFps") > 0 ? json.getIntValue("aMVideoFps") : sVideoFps;
            } catch (Exception e) {
                // The whole string is logged, and the builder carries on.
                AMRTCLogger.warn(TAG, "media configs not readable: " + val);
            }
            return this;
        }

        public Builder dataChannelFlag(boolean val) {
            config.dataChannelFlag = val;
            return this;
        }

        public Builder enableVideoHwAcceleration(boolean val) {
            config.enableVideoHwAcceleration = val;
            return this;
        }

        public Builder useSimulcast(boolean val) {
            config.useSimulcast = val;
            return this;
        }

        public Builder clientType(String val) {
            config.clientType = val;
            return this;
        }

        public Builder enableLogger(boolean val) {
            config.enableLogger = val;
            return this;
        }

        public Builder enableBWE(boolean val) {
            config.enableBWE = val;
            return this;
        }

        public Builder enableAudioProximity(boolean val) {
            config.enableAudioProximity = val;
            return this;
        }

        public Builder useSpeakerLouder(boolean val) {
            config.useSpeakerLouder = val;
            return this;
        }

        /**
         * No field is checked here, so unset fields stay null or false.
         */
        public AMRTCMediaConnectionConfig build() {
            return config;
        }
    }
}
