package com.obravex.mediasdk.render;

import org.webrtc.EglBase;

/**
 * The EGL context shared by the SDK's renderers.
 */
public class AMRTCEglBase {
    private EglBase mEglBase = EglBase.create();

    public EglBase getWebrtcEglBase() {
        return mEglBase;
    }

    public void release() {
        if (mEglBase != null) {
            mEglBase.release();
            mEglBase = null;
        }
    }
}
