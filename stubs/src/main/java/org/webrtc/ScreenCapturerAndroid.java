/* Stand-in for WebRTC (org.webrtc), whose native engine cannot run on this JVM: plain classes with only the members the
 * project calls; no media flows, no frames, no GL (see the README, "Stand-ins"). */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** Keeps the projection intent and its capturing state; captures nothing. As the real one, it starts only once initialized. */
public class ScreenCapturerAndroid implements VideoCapturer {
    private final Intent permissionData;
    private final MediaProjection.Callback callback;
    private boolean capturing;
    private CapturerObserver capturerObserver;

    public ScreenCapturerAndroid(Intent permissionData, MediaProjection.Callback callback) {
        this.permissionData = permissionData;
        this.callback = callback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (capturerObserver == null) throw new IllegalStateException("startCapture before initialize");
        capturing = true;
    }

    @Override
    public void stopCapture() { capturing = false; }

    @Override
    public void dispose() { capturing = false; }
}
