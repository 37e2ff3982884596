/*
 * Holds the settings for one stream, filled in through Builder and read once by the
 * AMRTCMediaStream constructor. build applies defaults before the private constructor copies the
 * builder's fields. An empty id becomes a generated UUID and a frame rate of 0 becomes 20. local
 * defaults to true, while the other flags start false and the dimensions start at 0.
 */
package com.obravex.mediasdk.stream;

import android.text.TextUtils;

import com.obravex.mediasdk.util.AMRTCUtils;

import java.io.Serializable;

import org.webrtc.VideoCapturer;

/**
 * 流配置项
 */
public class AMRTCMediaStreamOptions implements Serializable {

    private boolean video;
    private boolean audio;
    private boolean screen;//屏幕共享
    private boolean local;
    private String display;
    private String mtype;
    private boolean useBackCamera;
    private boolean useBeaty;
    private int vWidth;
    private int vHeight;
    private int vFps;
    private String id;
    /**
     * Passed on by AMRTCMediaStream.initStream only when it builds a screen stream.
     */
    private VideoCapturer videoCapturer;



    /**
     * Private, so instances come only from Builder.build after its defaults are applied.
     */
    private AMRTCMediaStreamOptions(Builder builder) {
        video = builder.video;
        audio = builder.audio;
        screen = builder.screen;
        local = builder.local;
        display = builder.display;
        mtype = builder.mtype;
        useBackCamera = builder.useBackCamera;
        useBeaty = builder.useBeaty;
        vWidth = builder.vWidth;
        vHeight = builder.vHeight;
        vFps = builder.vFps;
        id = builder.id;
        videoCapturer = builder.videoCapturer;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isScreen() {
        return screen;
    }

    public String getDisplay() {
        return display;
    }
    public String getMtype() {
        return mtype;
    }



    public int getvWidth() {
        return vWidth;
    }

    public int getvHeight() {
        return vHeight;
    }

    public String getId() {
        return id;
    }

    public boolean isLocal() {
        return local;
    }

    public int getvFps() {
        return vFps;
    }

    public boolean isUseBackCamera() {
        return useBackCamera;
    }

    public boolean isUseBeaty() {
        return useBeaty;
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    public static final class Builder {
        private boolean video;
        private boolean audio;
        private boolean screen;
        private VideoCapturer videoCapturer;
        /**
         * Streams are local unless local(false) is called.
         */
        private boolean local = true;
        private String display;
        private String mtype;
        private boolean useBackCamera;
        private boolean useBeaty;
        /**
         * No default is applied to vWidth or vHeight, so a value left at 0 reaches the media
         * factory unchanged.
         */
        private int vWidth;
        private int vHeight;
        private int vFps;
        private String id;


        public Builder video(boolean val) {
            video = val;
            return this;
        }

        public Builder audio(boolean val) {
            audio = val;
            return this;
        }

        public Builder screen(boolean val) {
            screen = val;
            return this;
        }

        public Builder videoCapturer(VideoCapturer videoCapturer) {
            this.videoCapturer = videoCapturer;
            return this;
        }

        public Builder local(boolean val) {
            local = val;
            return this;
        }

        public Builder display(String val) {
            display = val;
            return this;
        }

        public Builder mtype(String val) {
            mtype = val;
            return this;
        }



        public Builder useBackCamera(boolean useBackCamera) {
            this.useBackCamera = useBackCamera;
            return this;
        }

        public Builder useBeaty(boolean val) {
            useBeaty = val;
            return this;
        }

        public Builder vWidth(int val) {
            vWidth = val;
            return this;
        }

        public Builder vHeight(int val) {
            vHeight = val;
            return this;
        }

        public Builder vFps(int val) {
            vFps = val;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * The defaults are written back into the builder, so a second build reuses the same
         * generated id. For example, vFps left at 0 gives 20, vFps(15) stays 15, and a negative
         * value is kept. An id that is null or "" is replaced, but " " is kept, because
         * TextUtils.isEmpty checks only for null or zero length.
         */
        public AMRTCMediaStreamOptions build() {
            if (TextUtils.isEmpty(id)) {
                id = AMRTCUtils.generateUUID();
            }
            if(vFps == 0){
                vFps = 20;
            }
            return new AMRTCMediaStreamOptions(this);
        }
    }
}
