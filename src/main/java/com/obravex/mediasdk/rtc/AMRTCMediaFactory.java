/*
 * Wraps one PeerConnectionFactory together with the capture and audio state that surrounds it.
 * init must run first, because it creates the factory and stores the context that later calls use.
 * A camera track sets the camera index and the events handler; startCameraCapture,
 * stopCameraCapture and changeVideoInputDevice then read both to flip mCameraOpen and fire opening
 * or closed events. The screen path holds one capturer and its texture helper at a time. release
 * disposes the factory, so any further use needs another init.
 */
package com.obravex.mediasdk.rtc;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.obravex.mediasdk.connection.AMRTCMediaConnectionConfig;
import com.obravex.mediasdk.device.AMRTCMediaDeviceManager;
import com.obravex.mediasdk.log.AMRTCLogger;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Owns the WebRTC factory of one media connection: builds its PeerConnection and the local streams and tracks, and
 * keeps the capture state (camera in use, camera open, screen capturer), the beautifier switch, audio output and input,
 * AEC dump and the engine's integer settings. Camera capture itself is the engine's; here it is the state and the camera
 * events (opening, closed).
 */
public class AMRTCMediaFactory {
    private static final String TAG = "AMRTCMediaFactory";

    public interface OnFactoryInitListener {
        void onInitSuccess();
    }

    public interface SwitchDeviceCallBack {
        void onDeviceSwitchCompleted(boolean success, int index, String errorMsg);
    }

    private PeerConnectionFactory mFactory;
    private Context mContext;
    private AudioSource mAudioSource;
    private CameraVideoCapturer.CameraEventsHandler mCameraEventsHandler;
    private VideoCapturer mScreenCapturer;
    private SurfaceTextureHelper mScreenTextureHelper;
    private int mCurrentVideoInputIndex = -1;
    private boolean mCameraOpen;
    private boolean mBeautifierOpened;
    private boolean mAudioOutputEnabled = true;
    private String mAudioInputDeviceId;
    private String mAecDumpPath;
    private MediaPlayer mPlayer;
    private final Map<Integer, Integer> mConfigVars = new HashMap<>();

    /**
     * Creates the WebRTC factory and reports success at once.
     */
    public void init(AMRTCMediaConnectionConfig config, OnFactoryInitListener listener) {
        // The context is used later for camera lookup, screen capturer setup and audio playback.
        mContext = config.getContext();
        mBeautifierOpened = config.isEnableBeautify();
        // The factory is created before the listener is called, so onInitSuccess can build
        // connections straight away.
        mFactory = new PeerConnectionFactory();
        if (listener != null) {
            listener.onInitSuccess();
        }
    }

    public PeerConnection createPeerConnectionWithConfiguration(PeerConnection.RTCConfiguration rtcConfig,
                                                                MediaConstraints constraints, PeerConnection.Observer observer) {
        return mFactory.createPeerConnection(rtcConfig, constraints, observer);
    }

    /**
     * A local stream with an audio track "ID_audio" and/or a camera track "ID_video"; the camera opens for the video.
     */
    public MediaStream createVideoStreamWithId(String streamId, boolean audio, boolean video, boolean useBeauty,
                                               boolean useBackCamera, int width, int height, int fps,
                                               CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        MediaStream stream = mFactory.createLocalMediaStream(streamId);
        if (audio) {
            // Every audio track made here shares one source, which is created on first need and
            // disposed only in release.
            if (mAudioSource == null) {
                mAudioSource = mFactory.createAudioSource(new MediaConstraints());
            }
            // Track ids come from the stream id, e.g. stream "s1" gets "s1_audio" and "s1_video".
            stream.addTrack(mFactory.createAudioTrack(streamId + "_audio", mAudioSource));
        }
        if (video) {
            stream.addTrack(createVideoTrackWithTrackId(streamId, useBackCamera, width, height, useBeauty, fps, eventsHandler));
        }
        return stream;
    }

    /**
     * A new camera track "ID_video" on the front camera, or the back one if asked; opens the camera.
     */
    public VideoTrack createVideoTrackWithTrackId(String streamId, boolean useBackCamera, int width, int height,
                                                  boolean useBeauty, int fps, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Element 0 of the returned pair is used for the front camera and element 1 for the back
        // camera.
        int[] cameras = AMRTCMediaDeviceManager.getDefaultCameraIndex(mContext);
        mCurrentVideoInputIndex = useBackCamera ? cameras[1] : cameras[0];
        // This handler replaces any earlier one; later start, stop and switch calls report to it.
        mCameraEventsHandler = eventsHandler;
        // false marks this source as not a screencast; the screen path passes true.
        VideoSource source = mFactory.createVideoSource(false);
        // If the camera is already marked open, this does nothing, so a second camera track fires
        // no second opening event.
        startCameraCapture();
        AMRTCLogger.info(TAG, "camera track " + width + "x" + height + "@" + fps + " on camera " + mCurrentVideoInputIndex);
        return mFactory.createVideoTrack(streamId + "_video", source);
    }

    /**
     * A stream with the screen track "ID_video"; the capturer starts at the given size.
     */
    public MediaStream createVideoStreamForScreen(String streamId, int width, int height, int fps, VideoCapturer capturer) {
        MediaStream stream = mFactory.createLocalMediaStream(streamId);
        // A different capturer, or null, first stops and disposes the previous capturer and its
        // texture helper.
        if (mScreenCapturer != capturer) {
            stopScreenCapture();
        }
        mScreenCapturer = capturer;
        VideoSource source = mFactory.createVideoSource(true);
        if (capturer != null) {
            // The helper is kept so that stopScreenCapture can dispose of it; no shared EGL
            // context is given.
            mScreenTextureHelper = SurfaceTextureHelper.create("ScreenCaptureThread", null);
            capturer.initialize(mScreenTextureHelper, mContext, source.getCapturerObserver());
            capturer.startCapture(width, height, fps);
        }
        stream.addTrack(mFactory.createVideoTrack(streamId + "_video", source));
        return stream;
    }

    public int getCurrentVideoInputIndex() {
        return mCurrentVideoInputIndex;
    }

    public boolean isCameraOpen() {
        return mCameraOpen;
    }

    public void startCameraCapture() {
        // A negative index means no camera track exists yet, so there is nothing to open.
        if (mCameraOpen || mCurrentVideoInputIndex < 0) {
            return;
        }
        mCameraOpen = true;
        if (mCameraEventsHandler != null) {
            mCameraEventsHandler.onCameraOpening("camera " + mCurrentVideoInputIndex);
        }
    }

    public void stopCameraCapture() {
        if (!mCameraOpen) {
            return;
        }
        mCameraOpen = false;
        if (mCameraEventsHandler != null) {
            mCameraEventsHandler.onCameraClosed();
        }
    }

    public void stopScreenCapture() {
        // The capturer is stopped and disposed before the texture helper it was initialized with.
        if (mScreenCapturer != null) {
            mScreenCapturer.stopCapture();
            mScreenCapturer.dispose();
            mScreenCapturer = null;
        }
        if (mScreenTextureHelper != null) {
            mScreenTextureHelper.dispose();
            mScreenTextureHelper = null;
        }
    }

    /**
     * Moves capture to the camera at newIndex; a negative index means the next camera. Fails when there is no camera
     * track or no such camera.
     */
    public void changeVideoInputDevice(int newIndex, SwitchDeviceCallBack callBack) {
        int count = AMRTCMediaDeviceManager.getCameraCount(mContext);
        // A negative newIndex moves to the next camera: with 2 cameras and camera 1 in use, (1 +
        // 1) % 2 = 0. With no cameras the index stays negative and fails below.
        int index = newIndex < 0 && count > 0 ? (mCurrentVideoInputIndex + 1) % count : newIndex;
        // Success needs an existing camera track and an index from 0 to count - 1. Choosing the
        // camera already in use succeeds without touching capture.
        boolean success = mCurrentVideoInputIndex >= 0 && index >= 0 && index < count;
        if (success && index != mCurrentVideoInputIndex) {
            // Capture restarts on the new camera only if it was open, so the handler sees closed
            // and then opening. A stopped camera stays stopped, but its index still moves.
            boolean open = mCameraOpen;
            stopCameraCapture();
            mCurrentVideoInputIndex = index;
            if (open) {
                startCameraCapture();
            }
        }
        AMRTCLogger.info(TAG, "switch camera to " + index + " " + success);
        if (callBack != null) {
            // On failure the callback gets the unchanged index and "no camera in use" (no track
            // yet) or "no camera N"; on success the message is empty.
            callBack.onDeviceSwitchCompleted(success, success ? index : mCurrentVideoInputIndex,
                    success ? "" : (mCurrentVideoInputIndex < 0 ? "no camera in use" : "no camera " + index));
        }
    }

    public void changeAudioInputDevice(String deviceId) {
        mAudioInputDeviceId = deviceId;
    }

    public void enableAudioOutput(boolean enable) {
        mAudioOutputEnabled = enable;
        if (mPlayer != null) {
            // Output is muted through volume 0 rather than by stopping playback. The flag also
            // applies to the next player started.
            mPlayer.setVolume(enable ? 1 : 0, enable ? 1 : 0);
        }
    }

    public void openBeautifier(boolean open) {
        mBeautifierOpened = open;
    }

    public boolean isBeautifierOpened() {
        return mBeautifierOpened;
    }

    /**
     * Plays the file at uri through the call's output, replacing what was playing.
     */
    public void startPlayAudio(String uri) {
        // Only one player exists at a time, so any previous player is released first.
        stopPlayAudio();
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(mContext, Uri.parse(uri));
            mPlayer.setVolume(mAudioOutputEnabled ? 1 : 0, mAudioOutputEnabled ? 1 : 0);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            // Any failure while setting up, preparing or starting is logged, and the partly built
            // player is released, leaving mPlayer null.
            AMRTCLogger.error(TAG, "play audio failed " + uri, e);
            stopPlayAudio();
        }
    }

    private void stopPlayAudio() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void startAecDump(String filePath, int maxSizeInBytes) {
        mAecDumpPath = filePath;
        AMRTCLogger.info(TAG, "aec dump to " + filePath + " max " + maxSizeInBytes);
    }

    public void stopAecDump() {
        mAecDumpPath = null;
    }

    public void setConfigIntVar(int key, int value) {
        mConfigVars.put(key, value);
    }

    public int getConfigIntVar(int key) {
        Integer value = mConfigVars.get(key);
        // A key that was never set reads as 0.
        return value == null ? 0 : value;
    }

    public void release() {
        // Capture stops before the audio source and factory are disposed. The handler is cleared
        // only after stopCameraCapture, so it still receives onCameraClosed.
        stopCameraCapture();
        stopScreenCapture();
        stopPlayAudio();
        mCameraEventsHandler = null;
        if (mAudioSource != null) {
            mAudioSource.dispose();
            mAudioSource = null;
        }
        if (mFactory != null) {
            mFactory.dispose();
            mFactory = null;
        }
    }
}
