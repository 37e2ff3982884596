/*
 * Displays WebRTC video frames in a TextureView by passing frames and SurfaceTexture lifecycle
 * callbacks to an AMRTCViewEglRenderer, which does the EGL drawing. Every constructor creates the
 * renderer, and init must then run on the main thread to set it up. When the renderer reports a
 * new frame resolution, the view stores the rotation-adjusted size on the main thread and requests
 * a layout. onMeasure then sizes the view from that frame size and the chosen scaling types, and
 * onLayout passes the resulting aspect ratio back to the renderer. First-frame and resolution
 * events are forwarded to the listener given to init.
 */
package com.obravex.mediasdk.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

import com.obravex.mediasdk.log.AMRTCLogger;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;

public class AMRTCTextureRenderView extends TextureView implements AMRTCRenderView, TextureView.SurfaceTextureListener,
    RendererCommon.RendererEvents {
    private static final String TAG = "AMRTCMediaVideoRenderView";
    private AMRTCViewEglRenderer eglRenderer;
    private RendererCommon.RendererEvents rendererEvents;
    /**
     * Label passed to the renderer and used in log lines; defaults to the view id's resource entry
     * name, or the empty string when that lookup fails.
     */
    private final String resourceName;
    private final RendererCommon.VideoLayoutMeasure videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
    private boolean enableFixedSize;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Frame size after rotation, zero until the first resolution callback; onMeasure and
     * updateSurfaceSize read it.
     */
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;
    /**
     * Set once the SurfaceTexture has been handed to the renderer, by the listener callback or by
     * onFrame, so onFrame does not post the hand-off again.
     */
    private boolean isSurfaceAvaiableCalled = false;
    private VideoSize
        videoSize;
    public AMRTCTextureRenderView(Context context) {
        super(context);
        resourceName = getResourceName();
        initRender(context);
    }

    /**
     * With attributes, the id from the layout XML is already set by the super constructor, so
     * getResourceName can find its entry name.
     */
    public AMRTCTextureRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resourceName = getResourceName();
        initRender(context);
    }

    public AMRTCTextureRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resourceName = getResourceName();
        initRender(context);
    }

    public AMRTCTextureRenderView(Context context, AttributeSet attrs, int defStyleAttr,
                              String resourceName) {
        super(context, attrs, defStyleAttr);
        // A null name falls back to the id's entry name.
        this.resourceName = resourceName == null ? getResourceName() : resourceName;
        initRender(context);;
    }

    public AMRTCTextureRenderView(Context context, String resourceName) {
        super(context);
        this.resourceName = resourceName == null ? getResourceName() : resourceName;
        initRender(context);
    }

    private void initRender(Context context) {
        eglRenderer = new AMRTCViewEglRenderer(resourceName);
        setSurfaceTextureListener(this);
    }

    public void init(AMRTCEglBase sharedCtx, AMRTCRenderEvents rendererEvents) {
        init(sharedCtx, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    public void init(AMRTCEglBase sharedContext, AMRTCRenderEvents rendererEvents,
                         int[] configAttributes,
                         RendererCommon.GlDrawer drawer){
        ThreadUtils.checkIsOnMainThread();
        this.rendererEvents = rendererEvents;
        // Clears the stored frame size so layout ignores any earlier size until the renderer
        // reports a resolution again.
        this.rotatedFrameWidth = 0;
        this. rotatedFrameHeight = 0;
        // Passes this view as the renderer's event listener, so resolution changes and the first
        // rendered frame come back through the callbacks below.
        this.eglRenderer.init(sharedContext.getWebrtcEglBase().getEglBaseContext(), this, configAttributes, drawer);
    }
    @Override
    public void setFpsReduction(float fps) {
        eglRenderer.setFpsReduction(fps);
    }
    @Override
    public void disableFpsReduction() {
        eglRenderer.disableFpsReduction();
    }
    @Override
    public void pauseVideo() {
        eglRenderer.pauseVideo();
    }
    @Override
    public boolean isReleased() {
        return eglRenderer.isReleased();
    }
    @Override
    public void setScalingType(AMRTCRenderEvents.AMRTCScalingType scalingType) {
        ThreadUtils.checkIsOnMainThread();
        this.videoLayoutMeasure.setScalingType(mapperScalingType(scalingType));
        // Layout is requested because onMeasure is where the scaling type takes effect.
        requestLayout();
    }
    @Override
    public void setScalingType(AMRTCRenderEvents.AMRTCScalingType scalingTypeMatchOrientation,
                               AMRTCRenderEvents.AMRTCScalingType scalingTypeMismatchOrientation){
        ThreadUtils.checkIsOnMainThread();
        // The first type applies when the frame and view orientations match, the second when they
        // differ.
        this.videoLayoutMeasure.setScalingType(mapperScalingType(scalingTypeMatchOrientation),
            mapperScalingType(scalingTypeMismatchOrientation));
        requestLayout();
    }
    @Override
    public void release() {
        this.eglRenderer.release();
    }
    /**
     * FIT and FILL map directly; any other value, including null, becomes BALANCED.
     */
    private RendererCommon.ScalingType mapperScalingType(AMRTCRenderEvents.AMRTCScalingType scalingType) {
        if (scalingType == AMRTCRenderEvents.AMRTCScalingType.SCALE_ASPECT_FIT) {
            return RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        } else if (scalingType == AMRTCRenderEvents.AMRTCScalingType.SCALE_ASPECT_FILL) {
            return RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        }
        return RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    }
    @Override
    public void onFrame(VideoFrame videoFrame) {
        // If the view already has a SurfaceTexture but it has not yet reached the renderer, it is
        // handed over on the main thread; the flag is set before posting so later frames do not
        // post again.
        if (!isSurfaceAvaiableCalled) {
            SurfaceTexture surfaceTexture = this.getSurfaceTexture();
            if (surfaceTexture != null && eglRenderer != null) {
                isSurfaceAvaiableCalled = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        eglRenderer.onSurfaceTextureAvailable(surfaceTexture, getWidth(), getHeight());
                    }
                });
            }
        }
        // Frames are passed on whether or not the surface has reached the renderer yet.
        this.eglRenderer.onFrame(videoFrame);
    }
    private boolean autoRelease = true;
    @Override
    public void setAutoRelease(boolean auto) {
        this.autoRelease = auto;
    }

    @Override
    public boolean isAutoRelease() {
        return autoRelease;
    }

    @Override
    public void setMirror(boolean mirror) {
        this.eglRenderer.setMirror(mirror);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ThreadUtils.checkIsOnMainThread();
        // Measurement combines the parent's constraints with the rotated frame size and the
        // scaling types set above.
        Point size = this.videoLayoutMeasure.measure(widthMeasureSpec,heightMeasureSpec, this.rotatedFrameWidth, this.rotatedFrameHeight);
        this.setMeasuredDimension(size.x, size.y);
        AMRTCLogger.debug(TAG, "onMeasure(). New size: " + size.x + "x" + size.y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ThreadUtils.checkIsOnMainThread();
        // The ratio is width over height, e.g. a 1080 by 1920 layout gives 0.5625.
        this.eglRenderer.setLayoutAspectRatio((float)(right - left) / (float)(bottom - top));
        this.updateSurfaceSize();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        ThreadUtils.checkIsOnMainThread();
        // The stored surface size is reset so updateSurfaceSize recomputes it for the new texture.
        this.surfaceHeight = this.surfaceWidth = 0;
        this.updateSurfaceSize();
        this.isSurfaceAvaiableCalled = true;
        if (this.eglRenderer != null) {
            this.eglRenderer.onSurfaceTextureAvailable(surface, width, height);
        }
    }
    private void updateSurfaceSize() {
        ThreadUtils.checkIsOnMainThread();
        // A surface size is computed only when fixed sizing is on and both the frame and the view
        // have nonzero sizes; otherwise the stored size is cleared to zero.
        if (this.enableFixedSize && this.rotatedFrameWidth != 0 && this.rotatedFrameHeight != 0 && this.getWidth() != 0 && this.getHeight() != 0) {
            float layoutAspectRatio = (float)this.getWidth() / (float)this.getHeight();
            int drawnFrameWidth = this.rotatedFrameWidth;
            int drawnFrameHeight = this.rotatedFrameHeight;
            // Crops the frame to the layout's aspect ratio: for a 1280x720 frame in a 1000x1000
            // view, 1.78 exceeds 1.0, so the width becomes 720 and the size is 720x720; the casts
            // truncate.
            if ((float)drawnFrameWidth / (float)drawnFrameHeight > layoutAspectRatio) {
                drawnFrameWidth = (int)((float)drawnFrameHeight * layoutAspectRatio);
            } else {
                drawnFrameHeight = (int)((float)drawnFrameWidth / layoutAspectRatio);
            }
            // Capping at the view size means a frame larger than the view never asks for more
            // pixels than are shown.
            int width = Math.min(this.getWidth(), drawnFrameWidth);
            int height = Math.min(this.getHeight(), drawnFrameHeight);
            AMRTCLogger.debug(TAG, "updateSurfaceSize. Layout size: " + this.getWidth() + "x" + this.getHeight() + ", frame size: " + this.rotatedFrameWidth + "x" + this.rotatedFrameHeight + ", requested surface size: " + width + "x" + height + ", old surface size: " + this.surfaceWidth + "x" + this.surfaceHeight);
            if (width != this.surfaceWidth || height != this.surfaceHeight) {
                this.surfaceWidth = width;
                this.surfaceHeight = height;
            }
        } else {
            this.surfaceHeight = this.surfaceWidth = 0;
        }
    }
    @Override
    public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, final int rotation) {
        AMRTCLogger.debug(TAG, "onFrameResolutionChanged " + "resourceName:" + resourceName + " " + videoWidth + "*" + videoHeight);
        // The listener hears the unrotated size and the rotation before the view's own state is
        // updated.
        if (this.rendererEvents != null) {
            this.rendererEvents.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
        }
        // Any rotation other than 0 and 180 swaps the dimensions, so 640x480 at 90 is stored as
        // 480x640.
        final int rotatedWidth = (rotation == 0 || rotation == 180) ? videoWidth : videoHeight;
        final int rotatedHeight = (rotation == 0 || rotation == 180) ? videoHeight : videoWidth;
        // The layout fields and requestLayout belong to the main thread, so this update runs there
        // whichever thread delivered the callback.
        this.postOrRun(new Runnable() {
            @Override
            public void run() {
                AMRTCTextureRenderView.this.rotatedFrameWidth = rotatedWidth;
                AMRTCTextureRenderView.this.rotatedFrameHeight = rotatedHeight;
                AMRTCTextureRenderView.this.updateSurfaceSize();
                AMRTCTextureRenderView.this.requestLayout();
            }
        });
    }

    /**
     * Run the task directly when on the main thread, otherwise post it to the view.
     */
    private void postOrRun(final Runnable r) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            this.post(r);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (this.eglRenderer != null) {
            this.eglRenderer.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (this.eglRenderer != null) {
            this.eglRenderer.onSurfaceTextureDestroyed(surface);
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself after this
        // callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (this.eglRenderer != null) {
            this.eglRenderer.onSurfaceTextureUpdated(surface);
        }
    }

    @Override
    public void OnCursorInfo(byte[] imageData, int size) {

    }

    @Override
    public void onFirstFrameRendered() {
        if (this.rendererEvents != null) {
            this.rendererEvents.onFirstFrameRendered();
        }
    }

    private String getResourceName() {
        try {
            // An unset id makes this lookup throw, so the name becomes empty.
            return getResources().getResourceEntryName(getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * video size
     */
    public static class VideoSize {
        public float width;
        public float height;
    }
}
