package com.obravex.mediasdk.render;

import org.webrtc.RendererCommon;

/**
 * Renderer events for SDK callers; cursor data is not passed on to them.
 */
public interface AMRTCRenderEvents extends RendererCommon.RendererEvents {

    enum AMRTCScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    @Override
    default void OnCursorInfo(byte[] imageData, int size) {
    }
}
