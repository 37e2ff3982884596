package com.obravex.mediasdk.render;

import org.webrtc.VideoSink;

/**
 * A view that shows a video track: it receives the track's frames as a sink.
 */
public interface AMRTCRenderView extends VideoSink {

    void setFpsReduction(float fps);

    void disableFpsReduction();

    void pauseVideo();

    boolean isReleased();

    void setScalingType(AMRTCRenderEvents.AMRTCScalingType scalingType);

    void setScalingType(AMRTCRenderEvents.AMRTCScalingType scalingTypeMatchOrientation,
                        AMRTCRenderEvents.AMRTCScalingType scalingTypeMismatchOrientation);

    void release();

    /**
     * Whether the stream releases the view when it stops playing.
     */
    void setAutoRelease(boolean auto);

    boolean isAutoRelease();

    void setMirror(boolean mirror);
}
