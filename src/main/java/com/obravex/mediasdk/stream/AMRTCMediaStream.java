/*
 * Wraps one WebRTC MediaStream, local or remote, together with the render views that show its
 * first video track. Settings are copied from an options object in the constructor. For a stream
 * it must build itself, initStream asks the connection's media factory for either a screen stream
 * or a camera and microphone stream, passing this object as the camera events handler, and then
 * reports creation through the event callback. playWithView adds a view as a sink of video track 0
 * and sets its mirroring, while stopPlay, stopPlayWithView and close detach views and release
 * them. Net grade and status are only stored here for callers to read.
 */
package com.obravex.mediasdk.stream;

import android.content.Context;
import android.view.View;

import com.obravex.mediasdk.connection.AMRTCMediaConnection;
import com.obravex.mediasdk.device.AMRTCMediaDeviceManager;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.render.AMRTCRenderView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

/**
 * 会议流
 * 包含本地推流和远端拉流
 */
public class AMRTCMediaStream implements CameraVideoCapturer.CameraEventsHandler {

	/**
	 * Grades run from 0 (audio only) up to 5 (HD video). With source retention the annotation is
	 * dropped after compilation, so it only marks parameters such as the one in updateNetGrade.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface NetGrade{
        int NET_GRADE_AUDIO = 0;
        int NET_GRADE_VERY_WEAK_VIDEO = 1;
        int NET_GRADE_WEAK_VIDEO = 2;
        int NET_GRADE_VIDEO = 3;
        int NET_GRADE_GOOD_VIDEO = 4;
        int NET_GRADE_HD_VIDEO = 5;

    }

	/**
	 * String values stored by updateNetStatus and returned by getNetStatus.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface NetStatus{
        String STATUS_DISCONNECT = "DISCONNECTED";
        String STATUS_NORMAL = "NORMAL";
        String STATUS_WEAK = "WEAK";
    }

    private static final String TAG = "AMRTCMediaStream";

    private MediaStream mMediaStream;

    private AMRTCMediaStreamOptions mOptions;

    private AMRTCMediaStreamEventCallback mStreamEventCallback;

    /**
     * Views now attached as sinks of video track 0. playWithView checks indexOf before adding, so
     * a view appears at most once.
     */
    private List<AMRTCRenderView> mRenderViews = new ArrayList<>();

    private boolean video;

    private boolean audio;

    private boolean screen;

    private boolean useBackCamera;

    private String mDisplay;

    private String mMtype;

    private int mWidth;

    private int mHeight;

    private int mFps;

    /**
     * Starts at NET_GRADE_VIDEO (3) until updateNetGrade is called.
     */
    private int mNetGrade = NetGrade.NET_GRADE_VIDEO;

    private String mNetStatus = NetStatus.STATUS_NORMAL;
    private VideoCapturer videoCapturer;

    private boolean useBeauty;

    private String mStreamId;

    private boolean mLocal;

    private AMRTCMediaConnection mMediaConnection;

    /**
     * Set only in the constructor, so it is true for every stream that is not a screen share.
     */
    private boolean main;//是否主流

    public AMRTCMediaStream(AMRTCMediaStreamOptions options,
                            MediaStream mediaStream,
                            AMRTCMediaStreamEventCallback callback) {
        // mediaStream may be null when the two-argument constructor is used. It then stays null
        // until initStream builds it or setMediaStream supplies it.
        this.mMediaStream = mediaStream;
        this.mStreamEventCallback = callback;
        this.video = options.isVideo();
        this.audio = options.isAudio();
        this.screen = options.isScreen();
        this.useBackCamera = options.isUseBackCamera();
        this.mDisplay = options.getDisplay();
        this.mMtype = options.getMtype();
        this.mWidth = options.getvWidth();
        this.mFps = options.getvFps();
        this.useBeauty = options.isUseBeaty();
        this.mHeight = options.getvHeight();
        this.mLocal = options.isLocal();
        this.mStreamId = options.getId();
        this.mOptions = options;
        this.videoCapturer = options.getVideoCapturer();
        //创建完再定是否主流
        if(!screen){
            main = true;
        }
    }

    /**
     * Used for streams this object builds itself through initStream.
     */
    public AMRTCMediaStream(AMRTCMediaStreamOptions options, AMRTCMediaStreamEventCallback callback) {
        this(options, null, callback);
    }


    /**
     * A stream is built only when audio or video is requested and the factory exists, and
     * mMediaConnection is kept only in that case. Otherwise close and the mirror lookups later see
     * a null connection. The create-success callback fires after the check whatever its outcome.
     */
    public void initStream(AMRTCMediaConnection mediaConnection) {
        if ((audio || video) && mediaConnection != null && mediaConnection.getMediaFactory() != null) {
            mMediaConnection = mediaConnection;
            if (screen) {
                mMediaStream = mediaConnection.getMediaFactory().createVideoStreamForScreen(mStreamId, mWidth, mHeight, mFps, videoCapturer);
            } else {
                mMediaStream = mediaConnection.getMediaFactory().createVideoStreamWithId(mStreamId, audio, video,
                        useBeauty, useBackCamera, mWidth, mHeight, mFps, this);
            }
        }
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onMediaStreamChange(this, AMRTCMediaStreamState.AMRTCMediaStreamStateCreateSuccess);
        }
    }

    /**
     * Each camera handler drops its string argument and forwards only the matching CameraEvent
     * value.
     */
    @Override
    public void onCameraError(String s) {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraError);
        }
    }

    @Override
    public void onCameraDisconnected() {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraDisconnected);
        }
    }

    @Override
    public void onCameraFreezed(String s) {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraFreezed);
        }
    }

    @Override
    public void onCameraOpening(String s) {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraOpening);
        }
    }

    @Override
    public void onFirstFrameAvailable() {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.FirstFrameAvailable);
        }
    }

    @Override
    public void onCameraClosed() {
        if (mStreamEventCallback != null) {
            mStreamEventCallback.onCameraEvent(AMRTCMediaStreamEventCallback.CameraEvent.CameraClosed);
        }
    }

    public MediaStream getMediaStream() {
        return mMediaStream;
    }

    public AMRTCMediaStreamOptions getOptions() {
        return mOptions;
    }


    public boolean isHasScreen() {
        return screen;
    }

    public boolean isHasVideo() {
        return video;
    }

    public String getStreamId() {
        return mStreamId;
    }

    public boolean isLocal() {
        return mLocal;
    }


    public void stopPreview() {
    }

    /**
     * The value is stored without a range check.
     */
    public void updateNetGrade(@NetGrade int grade) {
        mNetGrade = grade;
    }

    public int getNetGrade() {
        return mNetGrade;
    }

    @NetStatus
    public String getNetStatus() {
        return mNetStatus;
    }

    public void updateNetStatus(@NetStatus String status) {
        this.mNetStatus = status;
    }

    public void stopPlay() {
       stopPlayInternal();
    }

    /**
     * With no stream or no video track, views are only released. Otherwise each view is first
     * removed as a sink of track 0. Views whose isAutoRelease is false are dropped from the list
     * but not released. If track 0 is null the method returns early and leaves the list as it is.
     */
    private void stopPlayInternal() {
        if(mRenderViews.isEmpty()){
            return;
        }
        if (mMediaStream == null || mMediaStream.videoTracks.size() == 0) {
            for (AMRTCRenderView view : mRenderViews) {
                AMRTCLogger.info("AMRTCMediaStream", "release render view");
                if (view.isAutoRelease()) {
                    view.release();
                }
            }
            mRenderViews.clear();
        } else {
            VideoTrack videoTrack = mMediaStream.videoTracks.get(0);
            if (videoTrack == null) {
                return;
            }
            for (AMRTCRenderView view : mRenderViews) {
                videoTrack.removeSink(view);
                AMRTCLogger.info("AMRTCMediaStream", "release render view");
                if (view.isAutoRelease()) {
                    view.release();
                }
            }
            mRenderViews.clear();
        }
    }

    /**
     * The call does nothing before a video track exists, and a view passed in then is not
     * remembered. Mirroring runs only when a view is first added. A local view that is an Android
     * View is mirrored unless the current video input is a back camera. A local view that is not
     * an Android View is always mirrored, and a remote view never is.
     */
    public void playWithView(AMRTCRenderView view) {
        //mediastream还没创建或没有视频轨道时不渲染
        if (mMediaStream == null || mMediaStream.videoTracks.size() <= 0) {
            return;
        }
        VideoTrack videoTrack = mMediaStream.videoTracks.get(0);
        if (videoTrack == null) {
            AMRTCLogger.warn(TAG, "can't find view track");
            return;
        }
        AMRTCLogger.info(TAG, mStreamId + " playWithView " + view.hashCode());
        if (mRenderViews.indexOf(view) == -1) {
            mRenderViews.add(view);
            videoTrack.addSink(view);
            AMRTCLogger.debug(TAG, "add video sink " + view);
            if (isLocal()) {
                if (view instanceof View) {
                    // Falls back to input index 0 when there is no connection or factory.
                    int videoInputIndex = 0;
                    if (mMediaConnection != null && mMediaConnection.getMediaFactory() != null) {
                        videoInputIndex = mMediaConnection.getMediaFactory().getCurrentVideoInputIndex();
                    }
                    boolean isBackCamera = AMRTCMediaDeviceManager.isBackCamera(((View) view).getContext(), videoInputIndex);
                    if (isBackCamera) {
                        view.setMirror(false);
                    }else {
                        view.setMirror(true);
                    }
                } else {
                    view.setMirror(true);
                }
                AMRTCLogger.warn(TAG, "set local mirror");
            } else {
                view.setMirror(false);
            }
        }
    }

    /**
     * Applies the same mirror rule as playWithView to every attached view, using the given context
     * and the factory's current input index. Remote streams are left alone.
     */
    public void checkLocalStreamRender(Context context) {
        if (!isLocal()) {
            return;
        }
        int videoInputIndex = 0;
        if (mMediaConnection != null && mMediaConnection.getMediaFactory() != null) {
            videoInputIndex = mMediaConnection.getMediaFactory().getCurrentVideoInputIndex();
        }
        boolean isBackCamera = AMRTCMediaDeviceManager.isBackCamera(context, videoInputIndex);
        for (AMRTCRenderView view : mRenderViews) {
            if (view != null) {
                view.setMirror(!isBackCamera);
            }
        }
    }

    /**
     * Releases and forgets views only when there is no stream or no video track to detach them
     * from. In any other case the list is left unchanged.
     */
    public void stopAllPlayView() {
        if (mRenderViews.size() > 0) {
            if (mMediaStream == null || mMediaStream.videoTracks.size() == 0) {
                for (AMRTCRenderView view : mRenderViews) {
                    AMRTCLogger.info("AMRTCMediaStream", "release render view");
                    if (view.isAutoRelease()) {
                        view.release();
                    }
                }
                mRenderViews.clear();
            }
        }
    }


    /**
     * An exception from removeSink is ignored, and the view is removed from the list even then.
     * Unlike stopPlay, the view is not released here.
     */
    public void stopPlayWithView(AMRTCRenderView view) {
        if (view == null || mMediaStream == null || mMediaStream.videoTracks.size() <= 0) {
            return;
        }
        try {
            VideoTrack videoTrack = mMediaStream.videoTracks.get(0);
            videoTrack.removeSink(view);
            AMRTCLogger.info("AMRTCMediaStream", mStreamId + " stop play view " + view);
        } catch (Exception e) {
        }
        mRenderViews.remove(view);
    }

    /**
     * Returns the live list itself, so changes made by the caller affect later stopPlay calls.
     */
    public List<AMRTCRenderView> getVideoSink() {
        return mRenderViews;
    }



    /**
     * Non-screen streams map to "main" and screen streams to "screen".
     */
    public String getType() {
        if (main) {
            return "main";
        }else if (screen) {
            return "screen";
        }else {
            return null;
        }
    }

    public String getMType() {
        return mMtype;
    }

    public boolean getBeautyFlag() {
        return false;
    }

    public boolean isMain() {
        return main;
    }

    public void setMediaStream(MediaStream stream) {
        mMediaStream = stream;
    }

    /**
     * Playback is stopped before camera capture. Capture is stopped, and the connection cleared,
     * only for a local video stream whose connection has a factory.
     */
    public void close() {
        stopPlay();
        if (isLocal() && video && mMediaConnection != null && mMediaConnection.getMediaFactory() != null) {
            mMediaConnection.getMediaFactory().stopCameraCapture();
            mMediaConnection = null;
        }
    }

    /**
     * Lets repeated pause or resume calls reach the track only once. From the initial state 0,
     * either call acts on the first try.
     */
    private int videoPauseState; //0，初始状态， 1，暂停； 2，恢复

    /**
     * The state changes only when a video track exists. Exceptions from the track are printed and
     * swallowed.
     */
    public void pauseVideo() {
        //先解决有视频轨道的问题
            try {
                if (mMediaStream != null && mMediaStream.videoTracks.size() > 0) {
                    VideoTrack videoTrack = mMediaStream.videoTracks.get(0);
                    if (videoPauseState !=1) {
                        videoTrack.pause();
                        AMRTCLogger.info(TAG, "stream pause video " + mStreamId);
                    }
                    videoPauseState = 1;
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Mirrors pauseVideo. Only a first resume, or one that follows a pause, reaches the track.
     */
    public void resumeVideo() {
        //先解决有视频轨道的问题
        try {
            if (mMediaStream != null && mMediaStream.videoTracks.size() > 0) {
                VideoTrack videoTrack = mMediaStream.videoTracks.get(0);
                if (videoPauseState != 2) {
                    videoTrack.resume();
                    AMRTCLogger.info(TAG, "stream resume video " + mStreamId);
                }
                videoPauseState = 2;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

}
