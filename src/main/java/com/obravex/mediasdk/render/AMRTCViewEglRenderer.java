/*
 * Decides which of a view's video frames pass and turns the passing ones into renderer events.
 * init attaches the events and opens the gate, release closes it and detaches them, and the fps
 * settings set a pause flag and a minimum interval. onFrame is the only reader of this state: it
 * keeps the last passed frame's time, rotated size and rotation, so that the resolution event
 * fires only when one of these changes.
 */
package com.obravex.mediasdk.render;

import android.graphics.SurfaceTexture;

import com.obravex.mediasdk.log.AMRTCLogger;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;

/**
 * Takes a view's frames and surface: reports the first frame and each change of frame size to the events, drops frames
 * while paused, released, before init or (with an fps reduction) faster than the set rate. Drawing needs the WebRTC
 * engine's GL renderer, which this build does not have, so frames are not drawn.
 */
public class AMRTCViewEglRenderer {
    private static final String TAG = "AMRTCViewEglRenderer";
    private final String name;
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean released;
    private boolean paused;
    private boolean mirror;
    private float layoutAspectRatio;
    private long minFrameIntervalMs;
    private long lastFrameTimeMs;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private SurfaceTexture surface;

    public AMRTCViewEglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes,
                     RendererCommon.GlDrawer drawer) {
        this.rendererEvents = rendererEvents;
        initialized = true;
        released = false;
        AMRTCLogger.debug(TAG, name + " init");
    }

    public void setFpsReduction(float fps) {
        // Any rate at or below zero counts as a pause, so pauseVideo is just setFpsReduction(0); a
        // positive rate clears the pause.
        paused = fps <= 0;
        // Whole milliseconds between passed frames, e.g. 15 fps gives (long) (1000 / 15f) = 66 ms
        // and 0.5 fps gives 2000 ms.
        minFrameIntervalMs = fps <= 0 ? Long.MAX_VALUE : (long) (1000 / fps);
    }

    public void disableFpsReduction() {
        paused = false;
        minFrameIntervalMs = 0;
    }

    public void pauseVideo() {
        setFpsReduction(0);
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        // Clearing initialized makes onFrame drop every later frame; a new init sets both flags
        // back.
        released = true;
        initialized = false;
        rendererEvents = null;
        surface = null;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    public void onFrame(VideoFrame frame) {
        long now = System.currentTimeMillis();
        // lastFrameTimeMs starts at 0, so the very first frame is never held back by the interval
        // check.
        if (!initialized || paused || (minFrameIntervalMs > 0 && now - lastFrameTimeMs < minFrameIntervalMs)) {
            return;
        }
        lastFrameTimeMs = now;
        // Read once so that both checks below use the same events object.
        RendererCommon.RendererEvents events = rendererEvents;
        // firstFrameRendered is never reset, so onFirstFrameRendered fires once per renderer, not
        // once per init.
        if (!firstFrameRendered && events != null) {
            firstFrameRendered = true;
            events.onFirstFrameRendered();
        }
        // The size fields start at 0, so the first passed frame of nonzero size always reports its
        // resolution.
        if (events != null && (frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight
                || frame.getRotation() != frameRotation)) {
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            frameRotation = frame.getRotation();
            // The events get the unrotated size with the rotation, as WebRTC's renderer reports it.
            boolean upright = frameRotation % 180 == 0;
            // e.g. a frame rotated 90 degrees that is 720x1280 after rotation is reported as 1280,
            // 720, 90.
            events.onFrameResolutionChanged(upright ? frameWidth : frameHeight, upright ? frameHeight : frameWidth, frameRotation);
        }
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = surface;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        this.surface = surface;
    }

    public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
        this.surface = null;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
