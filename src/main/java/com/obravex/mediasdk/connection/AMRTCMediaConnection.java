/*
 * Runs one WebRTC media session: it owns a signaling connection, a media factory and a
 * PeerConnection, and turns app calls to publish, subscribe, share the screen or mute into
 * PeerConnection changes and signaling messages. The constructor starts the factory and builds the
 * signaling link. The PeerConnection is created once the factory has initialised and signaling has
 * connected, or earlier by publishStream. Most PeerConnection work runs as tasks on one
 * single-thread executor, and stream actions that arrive outside the STABLE signaling state are
 * queued, then drained one per return to STABLE, screen-share items first. Offers are rewritten
 * for Opus, stream tags and simulcast before being sent as invite or modify messages, while a
 * scheduled executor samples stats every second and reports them in groups of ten samples.
 */
package com.obravex.mediasdk.connection;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.render.AMRTCRenderView;
import com.obravex.mediasdk.rtc.AMRTCMediaFactory;
import com.obravex.mediasdk.signal.AMRTCMediaSignalingConnection;
import com.obravex.mediasdk.signal.AMRTCMediaSignalingConnectionCallback;
import com.obravex.mediasdk.stream.AMRTCMediaStream;
import com.obravex.mediasdk.stream.AMRTCMediaStreamEventCallback;
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions;
import com.obravex.mediasdk.stream.AMRTCMediaStreamState;
import com.obravex.mediasdk.stream.audio.AMRTCAudioManager;
import com.obravex.mediasdk.transport.AMRTCMediaTransport;
import com.obravex.mediasdk.transport.websocket.AMRTCMediaTransportInnerWebSocket;
import com.obravex.mediasdk.transport.websocket.AMRTCMediaTransportWebSocket;
import com.obravex.mediasdk.util.ALSdpUtils;
import com.obravex.mediasdk.util.AMRTCThreadUtils;
import com.obravex.mediasdk.util.OpusParam;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

/**
 * Acts as its own observer for signaling, PeerConnection, data-channel and factory-init callbacks,
 * so every callback method below reads and writes the same fields. Callbacks that touch the
 * PeerConnection hop onto mExecutorService instead of working on the thread that delivered them.
 */
public class AMRTCMediaConnection implements AMRTCMediaSignalingConnectionCallback, PeerConnection.Observer, DataChannel.Observer, AMRTCMediaFactory.OnFactoryInitListener {

    private static final String TAG = "AMRTCMediaConnection";

    /**
     * Receives every event this connection reports; disconnect sets it to null, which is why every
     * use is null-checked.
     */
    private AMRTCMediaConnectionEventCallback mAMRTCMediaConnectionEventCallback;
    /**
     * Built by createPeerConnection and reused as the offer constraints in onRenegotiationNeeded;
     * disconnect empties and drops it.
     */
    private MediaConstraints mMediaConstraints;
    /**
     * Created lazily by createPeerConnection from connectSignaling, onInitSuccess or
     * publishStream; the teardown task in destroyConnection disposes and nulls it.
     */
    private PeerConnection mPeerConnection;
    //当前已经存在的远端流
    private List<AMRTCMediaStream> mRemoteStreams = new CopyOnWriteArrayList<>();
    //本地的流
    private AMRTCMediaStream mLocalStream;
    /**
     * Camera stream remembered across a screen share: startScreenShare fills it from
     * findStreamById when it is empty, and stopScreenShare makes it the local stream again or
     * creates it.
     */
    private AMRTCMediaStream mCameraStream;
    /**
     * Non-null exactly while a screen share is active; startScreenShare refuses a second share and
     * stopScreenShare refuses when it is null.
     */
    private AMRTCMediaStream mScreenStream;
    //RTCPeerConnection 事件回调加入队列保证执行一致性
    private ExecutorService mExecutorService;
    //缓存流的订阅 取消订阅 发布 取消发布操作
    private ConcurrentLinkedQueue<AMRTCMediaStreamAction> mCacheMediaStreamActions = new ConcurrentLinkedQueue<>();
    //屏幕分享比普通订阅事件比较重要 单独缓存
    private ConcurrentLinkedQueue<AMRTCMediaStreamAction> mScreenShareActions = new ConcurrentLinkedQueue<>();
    //缓存本地sdp
    private ConcurrentLinkedQueue<SessionDescription> mCacheLocalSessionDescription = new ConcurrentLinkedQueue<>();
    /**
     * Last local description after SDP rewriting. Subscribe and unsubscribe reapply it unchanged,
     * signaling messages carry it, and isSSRCInSdp searches it for send-side SSRCs.
     */
    private SessionDescription mLocalSdp;
    /**
     * Last remote description that was applied successfully; regularSdpString compares its FEC
     * version, and isSSRCInSdp searches it for receive-side SSRCs.
     */
    private SessionDescription mRemoteSdp;
    /**
     * Comma-separated list of the candidate types seen so far, built in onIceCandidate.
     */
    private String mIceCandidateStage;
    /**
     * Set by the teardown task on the executor and read on other threads by submitTask, the stats
     * callback and onRenegotiationNeeded, hence volatile. Once it is true, submitTask drops every
     * new task.
     */
    private volatile boolean mIsClosePeerConnection;
    /**
     * Session parameters read by key: iceServices for ICE servers, rtcWsRegInfo for a transport
     * built here, bizInfo and bizHeader for signaling. disconnect clears it.
     */
    private JSONObject mParam;
    /**
     * When true, regularSdpString adds an SSRC simulcast group to SDPs whose main local stream has
     * video.
     */
    private boolean mUseSimulcast;
    /**
     * When true, createPeerConnection opens an ordered data channel, and the constraints ask for
     * RTP data channels.
     */
    private boolean mDataChannelFlag;
    /**
     * Carries the JSON signal messages of enableHDVideo and onMessage; it stays null unless
     * mDataChannelFlag is set.
     */
    private DataChannel mDataChannel;
    /**
     * Supplies the PeerConnection, tracks and capture control. Its init reports back through
     * onInitSuccess, and the teardown task releases and nulls it.
     */
    private AMRTCMediaFactory mMediaFactory;
    /**
     * Sender for the camera video track, found in addStream. restartCameraInput swaps its track
     * and changeLocalVideo toggles its encodings, so both do nothing while it is null.
     */
    private RtpSender mCameraRtpSender;
    /**
     * Non-empty while an AEC dump is requested, so createPeerConnection starts the dump again when
     * it builds the PeerConnection, and teardown knows to stop it.
     */
    private String mAecFilePath;
    //记录媒体协商是否成功
    private boolean mMediaNegotiationSuccess = false;
    //用于控制首次创建sdp
    private boolean mIsFirstCreateSDP = true;
    /**
     * Nulled by disconnect; every send goes through a null check, so callbacks that arrive later
     * send nothing.
     */
    private AMRTCMediaSignalingConnection mSignalingConnection;
    //记录当前的连接状态
    private boolean isConnected = false;
    /**
     * Either injected by the caller or built in the constructor; isCreateByApp decides whether
     * destroyTransport disconnects it.
     */
    private AMRTCMediaTransport mAMRTCMediaTransport;
    //是否完成媒体工厂的初始化工作
    private volatile boolean mIsFactoryInit = false;
    //是否需要创建peerConnection
    private volatile boolean isNeedCreatePeerConnection = false;
    //是否接收音频
    private boolean isReceiveAudio = true;
    /**
     * Created only when audio is enabled in the config; disconnect stops it on the main thread.
     */
    private AMRTCAudioManager mAudioManager;
    //距离感应开关
    private boolean mOpenProximity;
    //免提支持
    private boolean isOpenSpeakerLouder;
    //订阅的uuid列表
    private List<String> mSubscribeIds;
    //开启订阅限制
    private boolean isEnableSubscribeLimit;
    //媒体流处理回调（订阅、发布）
    private AMRTCMediaStreamController mMediaStreamController;
    //是否允许打开麦克风
    private boolean isOpenMic = true;
    /**
     * Width-to-height ratio of 16:9, about 1.778, that selects one of the two sizing branches in
     * startScreenShare.
     */
    private static final float STANDARD_SCREEN_WIDTH_HEIGHT_FACTOR = 16.0f / 9.0f;
    /**
     * Cap on the short side of the capture size when the screen is 16:9 or narrower.
     */
    private static final int MAX_SCREEN_WIDTH = 1080;
    /**
     * Cap on the long side of the capture size when the screen is wider than 16:9.
     */
    private static final int MAX_SCREEN_HEIGHT = 1920;
    /**
     * Business type passed to a transport created in the constructor when none is injected.
     */
    private static final String DEFAULT_TRANSPORT_BIZ_TYPE = "SaturnMediaWs";
    //投屏相关 sdp转换
    private final boolean convertProjectorSdp;

    /**
     * Maps a receive SSRC to its track id. Only the stats collection in getStatusForMedia fills it
     * and mapSSRCToTrackId reads it, so lookups return null until stats have run.
     */
    private HashMap<String, String> mSsrcToTrackId = new HashMap<String, String>();
    /**
     * Runs the once-a-second stats task; destroyConnection shuts it down at once instead of going
     * through the task queue.
     */
    private ScheduledExecutorService mStatsExecutor;

    /**
     * Renames legacy WebRTC stat names to short report keys. In handleStats and handleAllStats a
     * name with no entry here keeps its original name.
     */
    private HashMap<String, String> mStatsKeyAliases = new HashMap<String, String>() {
        {
            put("aecDivergentFilterFraction", "aecDFF"); //音频
            put("audioInputLevel", "iLevel");  //音频
            put("googEchoCancellationQualityMin", "EC_QM"); //音频
            put("googEchoCancellationEchoDelayMedian", "EC_EDM"); //音频
            put("googEchoCancellationEchoDelayStdDev", "EC_EDSD"); //音频
            put("googEchoCancellationReturnLoss", "EC_RL"); //音频
            put("googEchoCancellationReturnLossEnhancement", "EC_RLE"); //音频
            put("googTypingNoiseState", "typingNS"); //音频
            put("audioOutputLevel", "oLevel"); //音频
            put("googDecodingCTSG", "decCTSG");  //音频
            put("googDecodingCTN", "decCTN"); //音频
            put("googDecodingNormal", "decNor"); //音频
            put("googDecodingPLC", "decPLC"); //音频
            put("googDecodingCNG", "decCNG"); //音频
            put("googDecodingPLCCNG", "decPLCCNG"); //音频
            put("googExpandRate", "expRate"); //音频
            put("bytesReceived", "bytesRecv"); //音频
            put("packetsReceived", "packetsRecv"); //音频
            put("codecImplementationName", "codec"); //音频
            put("googAccelerateRate", "accRate"); //音频
            put("googPreemptiveExpandRate", "preExpRate"); //音频
            put("googPreferredJitterBufferMs", "preJitBufMs"); //音频
            put("googFlushedBuffer", "flushedBuf"); //音频
            put("googSecondaryDecodedRate", "sndDecRate"); //音频
            put("googSpeechExpandRate", "speechExpRate"); //音频
            put("googJitterReceived", "jitRecv"); //音频
            put("googAvgEncodeMs", "avgEncMs"); //视频
            put("googBandwidthLimitedResolution", "bwLimitedRes"); //视频
            put("googPlisReceived", "plisRecv"); //视频
            put("googCpuLimitedResolution", "cpuLimitedRes"); //视频
            put("googFrameWidthSent", "sentW"); //视频
            put("googFrameRateInput", "inFR"); //视频
            put("googFrameRateSent", "sentFR"); //视频
            put("googFrameWidthInput", "inW"); //视频
            put("googEncodeUsagePercent", "encUsage"); //视频
            put("googFirsReceived", "firsRecv"); //视频
            put("googFrameHeightInput", "inH"); //视频
            put("googFrameHeightSent", "sentH"); //视频
            put("googViewLimitedResolution", "viewLimitedRes"); //视频
            put("googAdaptationChanges", "adaptChanges"); //视频
            put("googNacksReceived", "nacksRecv"); //视频
            put("googFirsSent", "firsSent"); //视频
            put("googFrameHeightReceived", "recvH"); //视频
            put("googFrameRateReceived", "recvFR"); //视频
            put("googFrameRateDecoded", "decFR"); //视频
            put("googFrameRateOutput", "outFR"); //视频
            put("googNacksSent", "nacksSent"); //视频
            put("googDecodeMs", "decMs"); //视频
            put("googMaxDecodeMs", "maxDecMs"); //视频
            put("googTargetDelayMs", "tarDelayMs"); //视频
            put("googRenderDelayMs", "renDelayMs"); //视频
            put("googFrameWidthReceived", "recvW");//视频
            put("googPlisSent", "plisSent"); //视频
            put("googCurrentDelayMs", "curDelayMs"); //视频
            put("googJitterBufferMs", "jitBufMs"); //视频
            put("googMinPlayoutDelayMs", "syncDelayMs"); //视频
            put("googCaptureStartNtpTimeMs", "Ntp"); //视频
            put("googCodecName", "Codec"); //视频
            put("googRtt", "Rtt"); //视频
            put("googTrackId", "trackId"); //视频
            put("googActualEncBitrate", "actualEncBr"); //视频动态码率
            put("googBucketDelay", "bucketDelay"); //视频动态码率
            put("googAvailableReceiveBandwidth", "availableRecvBw"); //视频动态码率
            put("googAvailableSendBandwidth", "availableSendBw"); //视频动态码率
            put("googRetransmitBitrate", "retransBr"); //视频动态码率
            put("googTargetEncBitrate", "targetEncBr");//视频动态码率
            put("googTransmitBitrate", "transBr");//视频动态码率
            put("googChannelId", "channelId");//Connection 连接标识
        }
    };

    /**
     * Alias names whose values accumulate over a reporting window; for every other key,
     * handleStats keeps only the first value seen in the window.
     */
    private List<String> mStatsList = new ArrayList<String>() {
        {
            add("expRate");
            add("accRate");
            add("preJitBufMs");
            add("flushedBuf");
            add("sndDecRate");
            add("speechExpRate");
            add("recvFR");
            add("decFR");
            add("outFR");
            add("nacksSent");
            add("curDelayMs");
            add("jitBufMs");
            add("syncDelayMs");
        }
    };

    /**
     * For each receive SSRC, maps alias names to lists of sampled audio values; clearLocalStats
     * empties it after each report.
     */
    private Map<String, Map<String, List<Object>>> recvAudioMap = new HashMap<>(10); //收到的音频容器
    /**
     * Same layout as recvAudioMap, for received video.
     */
    private Map<String, Map<String, List<Object>>> recvVideoMap = new HashMap<>(10); //收到的视频容器
    /**
     * Scratch map reused for each per-SSRC report, holding one SSRC at a time.
     */
    private Map<String, Map<String, List<Object>>> tempData = new HashMap<>(1); //音视频数据集合（上报用）
    /**
     * Send-side snapshot keyed by sendAudio, sendVideo and sendVideoBwe, each holding only the
     * latest sample, serialized to JSON at report time.
     */
    private Map<String, Map<String, Object>> sendMap = new HashMap<>(10); //发送的音视频容器
    /**
     * Reused wrapper handed to the listener. It is cleared and refilled before every callback, so
     * a listener that keeps it must copy it.
     */
    private Map<String, Map<String, Map<String, List<Object>>>> reportMap = new HashMap<>(); //上报数据
    /**
     * Number of successful stats samples in the current window; reaching 10 triggers a report and
     * a reset.
     */
    private int mDataCount = 0; //数据次数计数器

    /**
     * Reads every setting from the config up front, chooses or builds the transport, starts the
     * media factory and builds the signaling connection; nothing connects until connect is called.
     * Factory init finishes later in onInitSuccess, which must meet a successful connectSignaling
     * before the PeerConnection exists.
     */
    public AMRTCMediaConnection(AMRTCMediaConnectionEventCallback mAMRTCMediaConnectionEventCallback, JSONObject param, AMRTCMediaConnectionConfig mediaConnectionConfig, AMRTCMediaTransport defaultTransport, AMRTCMediaStreamController mediaStreamController) {
        this.mAMRTCMediaConnectionEventCallback = mAMRTCMediaConnectionEventCallback;
        mDataChannelFlag = mediaConnectionConfig.isDataChannelFlag();
        mUseSimulcast = mediaConnectionConfig.isUseSimulcast();
        mParam = param;
        mAMRTCMediaTransport = defaultTransport;
        mOpenProximity = mediaConnectionConfig.isEnableAudioProximity();
        isOpenSpeakerLouder = mediaConnectionConfig.isUseSpeakerLouder();
        mSubscribeIds = mediaConnectionConfig.getSubscribeIds();
        isEnableSubscribeLimit = mediaConnectionConfig.isEnableSubscribeLimit();
        mMediaStreamController = mediaStreamController;

        // True for every mode except server mode, and passed to the signaling connection as it is.
        boolean useMediaToInitSignaling = mediaConnectionConfig.getMediaConnectionMode() != AMRTCMediaConnectionMode.AMRTCMediaConnectionModeServer;
        // With no injected transport, one is built from rtcWsRegInfo, choosing the outside or the
        // inner websocket class by isOutSide. It is marked as not app-created, so destroyTransport
        // later disconnects it.
        if (defaultTransport == null) {
            boolean isOutSide = mediaConnectionConfig.isOutSide();
            mAMRTCMediaTransport =
                    isOutSide
                            ? new AMRTCMediaTransportWebSocket(param.getJSONObject("rtcWsRegInfo"), DEFAULT_TRANSPORT_BIZ_TYPE, mediaConnectionConfig.isCmMeetingChannel(), mediaConnectionConfig.getOkHttpClient())
                            : new AMRTCMediaTransportInnerWebSocket(param.getJSONObject("rtcWsRegInfo"),  DEFAULT_TRANSPORT_BIZ_TYPE, mediaConnectionConfig.isCmMeetingChannel(), mediaConnectionConfig.getOkHttpClient());
            mAMRTCMediaTransport.setCreateByApp(false);
        } else {
            mAMRTCMediaTransport = defaultTransport;
            // An injected transport is marked app-created, so destroyTransport leaves its
            // lifecycle to the caller.
            mAMRTCMediaTransport.setCreateByApp(true);
        }

        isReceiveAudio = mediaConnectionConfig.isAudioEnable();
        isOpenMic = mediaConnectionConfig.isOpenMic();
        mMediaFactory = new AMRTCMediaFactory();
        convertProjectorSdp = mediaConnectionConfig.convertProjectorSdp();
        // The factory gets this object as its listener and reports through onInitSuccess, which
        // may come before or after signaling connects; connectSignaling and onInitSuccess handle
        // either order.
        mMediaFactory.init(mediaConnectionConfig, this);
        mSignalingConnection = new AMRTCMediaSignalingConnection(mAMRTCMediaTransport,
                this, useMediaToInitSignaling, param.getJSONObject("bizInfo"),
                param.getJSONObject("bizHeader"),
                mediaConnectionConfig.getClientType(),
                mediaConnectionConfig.isCmMeetingChannel());

        // A single thread, so tasks submitted here run one at a time in submission order; this
        // ordering keeps PeerConnection calls and callback handling consistent.
        mExecutorService = AMRTCThreadUtils.createSingleThreadExecutors("MCTask-");
        // The periodic stats task runs on this pool, not on the task queue, and calls getStats
        // directly from there.
        mStatsExecutor = AMRTCThreadUtils.createExecutors("MCSchedule-");
        if (mediaConnectionConfig.isAudioEnable()) {
            mAudioManager = AMRTCAudioManager.create(mediaConnectionConfig.getContext());
        }
    }
    /**
     * Same as the main constructor with no media-stream controller, so onAddStream enables video
     * on every added remote stream.
     */
    public AMRTCMediaConnection(AMRTCMediaConnectionEventCallback mAMRTCMediaConnectionEventCallback, JSONObject param, AMRTCMediaConnectionConfig mediaConnectionConfig, AMRTCMediaTransport defaultTransport) {
        this(mAMRTCMediaConnectionEventCallback, param, mediaConnectionConfig, defaultTransport, null);
    }

    /**
     * Starts signaling once; a second call only logs. When an audio manager exists, it starts with
     * the proximity setting and defaults to the speaker phone or the earpiece as configured.
     */
    public void connect() {
        if (isConnected) {
            AMRTCLogger.debug(TAG, "media connection already connected " );
            return;
        }
        // Set before signaling connects, so a second call made while the first is still connecting
        // also returns early.
        isConnected = true;
        mSignalingConnection.connect();
        //启动听筒切换
        if (mAudioManager != null) {
            mAudioManager.start(mOpenProximity, null);
            if (isOpenSpeakerLouder) {
                mAudioManager.setDefaultAudioDevice(AMRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            }else {
                mAudioManager.setDefaultAudioDevice(AMRTCAudioManager.AudioDevice.EARPIECE);
            }
        }
    }

    public AMRTCAudioManager getAudioManager() {
        return mAudioManager;
    }

    /**
     * True only when an audio manager exists and the speaker phone is its selected device.
     */
    public boolean isSpeakerEnabled() {
        return mAudioManager != null && mAudioManager.getSelectedAudioDevice() == AMRTCAudioManager.AudioDevice.SPEAKER_PHONE;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Creates the PeerConnection on demand when publishing before signaling has done so.
     * mLocalStream changes at once, so SDP rewriting sees the new stream. The add itself happens
     * on the executor, and only in STABLE state; otherwise it is queued, with screen streams in
     * their own queue.
     */
    public void publishStream(final AMRTCMediaStream localStream) {
        // Built here on the caller's thread, outside the executor. The queued task below reads
        // mPeerConnection, so this step must come first.
        if (mPeerConnection == null) {
            createPeerConnection(getIceServersFromParam());
        }
        if (localStream != null ) {
            mLocalStream = localStream;
            submitTask(new Runnable() {
                @Override
                public void run() {
                    // Read on the executor, so the state reflects all work queued earlier; outside
                    // STABLE the action waits for onSignalingChange to replay it.
                    if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                        // addStream queues another task, so the actual add runs after this task
                        // finishes.
                        addStream(localStream);
                    } else {
                        // 屏幕分享流单独缓存
                        if (localStream.isHasScreen()) {
                            mScreenShareActions.offer(new AMRTCMediaStreamAction("publish", localStream));
                        } else {
                            mCacheMediaStreamActions.offer(new AMRTCMediaStreamAction("publish", localStream));
                        }
                    }
                }
            });
        }
    }

    /**
     * 发布屏幕共享流
     * @param intent 屏幕录制授权返回的 Intent
     * @param activity 用于获取屏幕尺寸和方向
     * @param uuid 本地流id
     * @param callback MediaProjection.Callback，为空时在录制停止后结束屏幕共享
     * @return 是否正确启动
     */
    public boolean startScreenShare(Intent intent,Context activity,String uuid, final MediaProjection.Callback callback) {
        // Only one share at a time: a running share makes this return false without touching the
        // capturer.
        if (mScreenStream != null) {
            AMRTCLogger.error(TAG,"screenShare already started");
            return false;
        }
        // The camera stream is looked up before sharing starts, so stopScreenShare can make it the
        // local stream again afterwards.
        if (mCameraStream==null){
            mCameraStream=findStreamById(uuid);
        }
        // When the caller passes no callback, a default one calls stopScreenShare with unPublish
        // true once projection stops.
        MediaProjection.Callback cb = callback;
        if (cb == null) {
            cb = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopScreenShare(uuid, true);
                }
            };
        }
        ScreenCapturerAndroid screenCapturer = new ScreenCapturerAndroid(intent, cb);
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        boolean isLandSpace =
        activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // displayWidth takes the long side and displayHeight the short side whichever way the
        // device is held, so rate is the ratio of long side to short side.
        int displayWidth = isLandSpace ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        int displayHeight = isLandSpace ? displayMetrics.heightPixels : displayMetrics.widthPixels;
        float rate = ((float) displayWidth / (float) displayHeight);
        int screenVWidth ;
        int screenVHeight ;
        // Example, a portrait screen of 1080 by 2340: displayWidth 2340, displayHeight 1080, rate
        // about 2.167, which is above 16:9, so the height becomes min(1920, 2340) = 1920 and the
        // width becomes (int)(1920 / 2.167) = 886.
        if (rate > STANDARD_SCREEN_WIDTH_HEIGHT_FACTOR
        //允许误差
        || Math.abs(rate - STANDARD_SCREEN_WIDTH_HEIGHT_FACTOR) <= 1e-6) {
            screenVHeight = Math.min(MAX_SCREEN_HEIGHT, displayWidth);
            screenVWidth = (int) (screenVHeight / rate);
        }else {
            screenVWidth = Math.min(MAX_SCREEN_WIDTH, displayHeight);
            screenVHeight = (int) (screenVWidth * rate);
        }
        // The masks clear low bits, rounding the height down to a multiple of 16 and the width
        // down to a multiple of 32: 1920 stays 1920, 886 becomes 864, 1440 stays 1440 and 1080
        // becomes 1056.
        screenVHeight &= 0xfffff0;
        screenVWidth &= 0xffffe0;
        AMRTCLogger.debug(TAG, "screenShare width is "+screenVWidth +" height is "+screenVHeight);
        AMRTCLogger.debug(TAG, "screenShare display width is "+displayHeight +" display height is "+displayWidth+ " isLandSpace:"+isLandSpace);
        // A video-only screen stream at 20 fps. The id gets a screen_ prefix unless it already has
        // one, so abc becomes screen_abc and screen_abc is kept.
        AMRTCMediaStreamOptions options = new AMRTCMediaStreamOptions.Builder().
                audio(false)
                .video(true)
                .id(uuid.startsWith("screen_")?uuid:String.format("screen_%s",uuid))
                .vHeight(screenVHeight)
                .vWidth(screenVWidth)
                .vFps(20)
                .screen(true)
                .videoCapturer(screenCapturer)
                .build();
        // Publishing waits until the stream reports that creation succeeded, and initStream below
        // is what starts creation.
        mScreenStream = new AMRTCMediaStream(options, new AMRTCMediaStreamEventCallback() {
            @Override
            public void onMediaStreamChange(final AMRTCMediaStream stream, AMRTCMediaStreamState phase) {
                if (phase == AMRTCMediaStreamState.AMRTCMediaStreamStateCreateSuccess) {
                    publishStream(stream);
                }
            }

            @Override
            public void onCameraEvent(CameraEvent cameraEvent) {
                // 本地屏幕分享流不需要监听这个
            }
        });
        // True means initialisation has started; a failure later in stream creation does not
        // change the result.
        mScreenStream.initStream(this);
        return true;
    }

    /**
     * Reflects only whether mScreenStream is set, not whether capture is still producing frames.
     */
    public boolean isScreenSharing(){
        return mScreenStream!=null;
    }
    /**
     * 停止屏幕共享
     * @param uuid 摄像头流id
     */
    public void stopScreenShare(String uuid, boolean unPublish) {

        // Without an active share this only logs, so a second stop is harmless.
        if (mScreenStream == null) {
            AMRTCLogger.error(TAG, "screenShare not started");
            return;
        }
        // unPublishStream clears mLocalStream right away, so it is restored at the end of this
        // method.
        unPublishStream(mScreenStream);
        // Cleared right after the unpublish is queued, so startScreenShare accepts a new share at
        // once.
        mScreenStream = null;
        AMRTCLogger.debug(TAG, "camera width is "+ AMRTCMediaConnectionConfig.getConfigVideoWidth() +" height is "+AMRTCMediaConnectionConfig.getConfigVideoHeight());
        // With no camera stream remembered, a new one is built from the static config sizes. It
        // carries video only when unPublish is true, and publishStream runs once its creation
        // succeeds.
        if (mCameraStream == null) {
            AMRTCMediaStreamOptions options = new AMRTCMediaStreamOptions.Builder().
                    audio(true)
                    .video(unPublish)
                    .id(uuid)
                    .vHeight(AMRTCMediaConnectionConfig.getConfigVideoHeight())
                    .vWidth(AMRTCMediaConnectionConfig.getConfigVideoWidth())
                    .vFps(AMRTCMediaConnectionConfig.getConfigVideoFps())
                    .screen(false)
                    .build();
            mCameraStream = new AMRTCMediaStream(options, new AMRTCMediaStreamEventCallback() {
                @Override
                public void onMediaStreamChange(final AMRTCMediaStream stream, AMRTCMediaStreamState phase) {
                    if (phase == AMRTCMediaStreamState.AMRTCMediaStreamStateCreateSuccess) {
                        publishStream(stream);
                    }
                }

                @Override
                public void onCameraEvent(CameraEvent cameraEvent) {
                }
            });
            mCameraStream.initStream(this);
        } else {
            mCameraStream.getOptions();
        }
        // An existing camera stream only becomes the local stream again here and is not
        // republished, while a new one is published from its creation callback.
        mLocalStream =mCameraStream;
        AMRTCLogger.debug(TAG, "stopScreen " + uuid);
    }

    //通知SDK在线人数
    public void updateOnlineUsers(final int onlineUsers) {
        // Passes the count to the media factory as config key 1; nothing happens without a
        // factory.
        setConfigIntVar(1, onlineUsers);
    }

    /**
     * Builds the ICE server list from the iceServices array, one entry for each object with url,
     * username and credential. A missing array gives an empty list, and the PeerConnection is then
     * created without servers.
     */
    private List<AMRTCIceServer> getIceServersFromParam() {
        List<AMRTCIceServer>  iceServers = new ArrayList<>();
        JSONArray iceArray = mParam.getJSONArray("iceServices");
        if (iceArray == null) {
            return iceServers;
        }
        for (int i = 0; i < iceArray.size(); i++) {
            JSONObject ice = iceArray.getJSONObject(i);
            iceServers.add(new AMRTCIceServer(ice.getString("url"), ice.getString("username"), ice.getString("credential")));
        }
        return iceServers;
    }

    public boolean isCameraOpen() {
        return mMediaFactory == null ? false : mMediaFactory.isCameraOpen();
    }

    /**
     * Adds the stream on the executor. For non-screen streams it then records the sender whose
     * track matches the stream's first video track by id and kind, which is the sender
     * restartCameraInput and changeLocalVideo act on. A stream without video leaves
     * mCameraRtpSender unchanged.
     */
    private void addStream(final AMRTCMediaStream mediaStream) {
        final boolean isAudio = mediaStream.getMediaStream().audioTracks.size() > 1;
        final boolean isVideo = mediaStream.getMediaStream().videoTracks.size() > 1;
        AMRTCLogger.info(TAG, "add stream " + mediaStream.getStreamId());
        submitTask(new Runnable() {
            @Override
            public void run() {
                MediaStream stream = mediaStream.getMediaStream();
                mPeerConnection.addStream(stream);
                // Screen streams stop here, so mCameraRtpSender keeps pointing at the camera
                // sender during a share.
                if (mediaStream.isHasScreen()) {
                    //屏幕共享流不需要查找摄像头的RtpSender
                    return;
                }
                List<RtpSender> senders = mPeerConnection.getSenders();
                VideoTrack videoTrack = null;
                List<VideoTrack> videoTracks = stream.videoTracks;
                if (videoTracks.size() > 0) {
                    videoTrack = videoTracks.get(0);
                }
                if (videoTrack == null) {
                    return;
                }
                AMRTCLogger.info(TAG, "videoTrack id is "+videoTrack.id()+" kind is "+videoTrack.kind());
                // getSenders lists earlier senders too, so matching both id and kind picks the one
                // for this track.
                for (RtpSender sender : senders) {
                    AMRTCLogger.info(TAG, "rtpSender trackId  "+sender.track().id()+ " kind is " + sender.track().kind());
                    if (TextUtils.equals(sender.track().id(),videoTrack.id()) && TextUtils.equals(sender.track().kind(), videoTrack.kind())) {
                        AMRTCLogger.debug(TAG, "find camera rtp sender ");
                        mCameraRtpSender = sender;
                        break;
                    }
                }
            }
        });
    }

    public void openBeautifier(boolean openBeautifier){
        if (null != mMediaFactory) {
            AMRTCLogger.warn(TAG, "open beautifier, status:"+openBeautifier);
            mMediaFactory.openBeautifier(openBeautifier);
        }else {
            AMRTCLogger.warn(TAG, "open beautifier failed, media factory is null");
        }
    }

    public boolean isBeautifierOpened() {
        return mMediaFactory != null && mMediaFactory.isBeautifierOpened();
    }

    /**
     * Replaces the camera video on the existing sender without renegotiation: the stream's sinks
     * are paused, a new track is created from the options and attached to the same sinks, and the
     * sender switches to it. Nothing happens until addStream has found a camera sender.
     */
    public void restartCameraInput(final AMRTCMediaStreamOptions options, final AMRTCMediaStream stream) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mCameraRtpSender == null) {
                    AMRTCLogger.debug(TAG, "switch Input failed mCameraRtpSender is null");
                    return;
                }
                List<AMRTCRenderView> videoSink = stream.getVideoSink();
                for (AMRTCRenderView amrtcRenderView : videoSink) {
                    amrtcRenderView.pauseVideo();
                }
                if (mMediaFactory != null) {
                    VideoTrack track = mMediaFactory.createVideoTrackWithTrackId(stream.getStreamId(), options.isUseBackCamera(),
                            options.getvWidth(), options.getvHeight(), options.isUseBeaty(), options.getvFps(), stream);
                    for (AMRTCRenderView amrtcRenderView : videoSink) {
                        track.addSink(amrtcRenderView);
                        amrtcRenderView.disableFpsReduction();
                    }
                    // Passing true hands ownership of the new track to the sender, as the WebRTC
                    // Android RtpSender API defines.
                    mCameraRtpSender.setTrack(track, true);
                }
            }
        });
    }

    public AMRTCMediaFactory getMediaFactory() {
        return mMediaFactory;
    }
    /**
     * Removes the stream on the executor and forgets the camera sender when its track is this
     * stream's first video track, so later camera swaps and encoding changes stop acting on it.
     */
    private void removeStream(final AMRTCMediaStream mediaStream) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                MediaStream stream = mediaStream.getMediaStream();
                mPeerConnection.removeStream(stream);
                List<VideoTrack> videoTracks = stream.videoTracks;
                VideoTrack track = null;
                if (videoTracks.size() > 0) {
                    track = videoTracks.get(0);
                }
                if (mCameraRtpSender!= null && mCameraRtpSender.track().equals(track)) {
                    mCameraRtpSender = null;
                }
            }
        });
    }

    /**
     * mLocalStream is cleared at once, while removal waits for STABLE like publishStream. Capture
     * stops for a camera stream with video or for a screen stream. An audio-only camera stream
     * leaves capture as it is.
     */
    public void unPublishStream(final AMRTCMediaStream localStream) {
        // A null stream does nothing, not even the capture stop below.
        if (localStream != null) {
                    // Because of this, findStreamById, muteSpeaker and the stats helpers stop
                    // seeing the stream before it leaves the PeerConnection.
                    mLocalStream = null;
                    submitTask(new Runnable() {
                        @Override
                        public void run() {
                            if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                                removeStream(localStream);
                            } else {
                                if (localStream.isHasScreen()) {
                                    mScreenShareActions.offer(new AMRTCMediaStreamAction("unPublish", localStream));
                                } else {
                                    mCacheMediaStreamActions.offer(new AMRTCMediaStreamAction("unPublish", localStream));
                                }
                            }
                        }
                    });
            // Queued after the removal task, so on the single executor thread capture stops only
            // after the stream has been removed or cached for later removal.
            if (!localStream.isHasScreen() && localStream.isHasVideo()) {
                //停止视频捕获
                submitTask(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaFactory != null) {
                            mMediaFactory.stopCameraCapture();
                        }
                    }
                });
            }else if(localStream.isHasScreen()){
                //停止屏幕捕获
                submitTask(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaFactory != null) {
                            mMediaFactory.stopScreenCapture();
                        }
                    }
                });
            }
        }

    }

    /**
     * A stream that already has media is reported as subscribed at once, with no signaling.
     * Otherwise, in STABLE, the current local description is applied again and, once set, a
     * subscribe message with it and this one stream id is sent. Outside STABLE the request waits
     * in a queue, and screen streams use their own queue.
     */
    public void subscribeStream(final AMRTCMediaStream remoteStream) {
        if (remoteStream.getMediaStream() != null) {
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.
                    AMRTCMediaConnectionEventRemoteStreamSubscribed, remoteStream);
        } else {
            AMRTCLogger.info(TAG, "subscribe stream and set local sdp" + (mLocalSdp != null ? mLocalSdp.description : null));
            submitTask(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                        AMRTCLogger.info(TAG, "subscribe stream signal state is stable");
                        // Without a local description nothing is sent, and the request is dropped
                        // instead of queued.
                        if (mLocalSdp != null ) {
                            mPeerConnection.setLocalDescription(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {

                                }

                                @Override
                                public void onSetSuccess() {
                                    AMRTCLogger.info(TAG, "subscribe stream success");
                                    if (mSignalingConnection != null) {
                                        List<String> uuids = new ArrayList<>(1);
                                        uuids.add(remoteStream.getStreamId());
                                        mSignalingConnection.sendSubscribeMessageWithSDP(mLocalSdp, uuids);
                                    }
                                }

                                @Override
                                public void onCreateFailure(String s) {

                                }

                                @Override
                                public void onSetFailure(String s) {
                                    AMRTCLogger.error(TAG, "set local sdp failed when subscribe stream and " + s);
                                    Map<String,String> map=new HashMap<>();
                                    map.put("errMsg","setLocalDescriptionOnFailed");
                                    map.put("errCode","301");
                                    map.put("value","signalError");
                                    AMRTCLogger.event(TAG, "signalError", map);
                                }
                            }, mLocalSdp);
                        } else {
                            AMRTCLogger.error(TAG, "subscribeStream setLocalDescription  mLocalSdp is null");
                        }
                    } else {
                        AMRTCLogger.debug(TAG, "subscribe stream failed and add to cache");
                        if (remoteStream.isHasScreen()) {
                            mScreenShareActions.offer(new AMRTCMediaStreamAction("subscribe", remoteStream));
                        } else {
                            mCacheMediaStreamActions.offer(new AMRTCMediaStreamAction("subscribe", remoteStream));
                        }
                    }
                }
            });
        }
    }

    public String getSessionId() {
        if (mAMRTCMediaTransport == null) {
            return null;
        }
        return mAMRTCMediaTransport.getSessionId();
    }


    /**
     * Mirror of subscribeStream for removing a remote stream: local streams are ignored, and in
     * STABLE the current local description is applied again before the unsubscribe message goes
     * out. Unlike subscribeStream, a stream that already has media gets no shortcut.
     */
    public void unsubscribeStream(final AMRTCMediaStream remoteStream) {
        if (!remoteStream.isLocal()) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                        if (mLocalSdp != null) {
                            mPeerConnection.setLocalDescription(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {

                                }

                                @Override
                                public void onSetSuccess() {
                                    if (mSignalingConnection != null) {
                                        List<String> uuids = new ArrayList<>(1);
                                        uuids.add(remoteStream.getStreamId());
                                        mSignalingConnection.sendUnSubscribeMessageWithSDP(mLocalSdp, uuids);
                                    }
                                }

                                @Override
                                public void onCreateFailure(String s) {

                                }

                                @Override
                                public void onSetFailure(String s) {
                                    AMRTCLogger.error(TAG, "set local sdp failed when unsubscribe stream and " + s);
                                    Map<String,String> map=new HashMap<>();
                                    map.put("errMsg","setLocalDescriptionOnFailed");
                                    map.put("errCode","301");
                                    map.put("value","signalError");
                                    AMRTCLogger.event(TAG, "signalError", map);
                                }
                            }, mLocalSdp);
                        } else {
                            AMRTCLogger.error(TAG, "unsubscribeStream setLocalDescription  mLocalSdp is null");
                        }
                    } else {
                        if (remoteStream.isHasScreen()) {
                            mScreenShareActions.offer(new AMRTCMediaStreamAction("unSubscribe", remoteStream));
                        } else {
                            mCacheMediaStreamActions.offer(new AMRTCMediaStreamAction("unSubscribe", remoteStream));
                        }
                    }
                }
            });
        }
    }

    /**
     * Gate for all queued work. Once the executor is gone or shut down, or the teardown task has
     * set the close flag, the task is dropped with only a log message, so callers cannot tell
     * whether their work ran.
     */
    private void submitTask(Runnable runnable) {
        if (mExecutorService == null || mExecutorService.isShutdown() || mIsClosePeerConnection) {
            AMRTCLogger.info(TAG, "mExecutorService is null just return");
            return;
        }
        mExecutorService.submit(runnable);
    }

    /**
     * Checks the channel on the caller's thread and sends on the executor as a text frame (binary
     * false). An empty message, or a channel that is absent or not OPEN, is dropped with a
     * warning.
     */
    public void sendData(final String msg) {
        if (TextUtils.isEmpty(msg)
                || mDataChannel == null
                || mDataChannel.state() != DataChannel.State.OPEN) {
            AMRTCLogger.warn(TAG, "send data failed , data channel state is not open  ");
            return;
        }
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "send data channel " + msg);
                // getBytes uses the platform default charset, UTF-8 on Android, which matches the
                // UTF-8 decoding in onMessage.
                ByteBuffer msgByteBuffer = ByteBuffer.wrap(msg.getBytes());
                mDataChannel.send(new DataChannel.Buffer(msgByteBuffer, false));
            }
        });
    }

    /**
     * Ends the session: hangup is sent before signaling closes, the audio manager stops on the
     * main thread, PeerConnection teardown is queued, an owned transport is disconnected and
     * shared state is cleared. The callback is nulled here, so observer callbacks that arrive
     * afterwards notify no one.
     */
    public void disconnect() {
        AMRTCLogger.debug(TAG, "disconnect");
        isConnected = false;
        if (mSignalingConnection != null) {
            mSignalingConnection.sendHangup();
            mSignalingConnection.disconnect();
        }
        mSignalingConnection = null;
        if (mAudioManager != null) {
            mAudioManager.setAudioFocusChangeListener(null);
            // Stopping runs on the main looper; the field is checked again there because it may
            // already be null by then.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mAudioManager != null) {
                        mAudioManager.stop();
                    }
                    mAudioManager = null;
                }
            });
        }
        // Queues the teardown task and shuts the executor down. Tasks already queued, teardown
        // included, still run, because shutdown lets submitted work finish.
        destroyConnection();
        //由外部注入的传输层 由外部负责生命周期
        destroyTransport();
        mAMRTCMediaConnectionEventCallback = null;
        mLocalSdp = null;
        mRemoteSdp = null;
        if (mParam != null) {
            mParam.clear();
        }
        mParam = null;
        if (mMediaConstraints != null) {
            mMediaConstraints.mandatory.clear();
            mMediaConstraints.optional.clear();
        }
        mMediaConstraints = null;
        mMediaStreamController = null;
        mCacheLocalSessionDescription.clear();
        mCacheMediaStreamActions.clear();
        mScreenShareActions.clear();
    }
    /**
     * Disconnects and drops only a transport built in the constructor; an injected one stays
     * connected and referenced.
     */
    private void destroyTransport(){
        if (mAMRTCMediaTransport != null && !mAMRTCMediaTransport.isCreateByApp()) {
            mAMRTCMediaTransport.disconnect();
            mAMRTCMediaTransport=null;
        }
    }

    /**
     * Asks the peer over the data channel for HD video of one feed by sending type signal with
     * content cmd hd_video and feed_id uuid. Nothing goes out unless the data channel is open.
     */
    public void enableHDVideo(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            AMRTCLogger.warn(TAG, "enable hd video failed , uuid is empty");
            return;
        }
        JSONObject hdVideo = new JSONObject();
        hdVideo.put("cmd","hd_video");
        hdVideo.put("feed_id",uuid);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "signal");
        jsonObject.put("content", hdVideo);
        sendData(jsonObject.toJSONString());
    }

    /**
     * Enables or disables the first audio track of the local stream, so mute true silences what is
     * sent. Unmuting is refused when the config does not allow the mic to open. The change runs on
     * the executor and does nothing without a local audio track.
     */
    public void muteSpeaker(final boolean mute) {
        if(!mute &&!isOpenMic){
            AMRTCLogger.info(TAG, " don't open mic but want unmute speaker");
            return;
        }
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "mute speaker " + mute);
                if (mLocalStream != null && mLocalStream.isLocal() && mLocalStream.getMediaStream() != null && mLocalStream.getMediaStream().audioTracks.size() > 0) {
                    mLocalStream.getMediaStream().audioTracks.get(0).setEnabled(!mute);
                }
            }
        });
    }

    public void startPlayAudio(String uri) {
        if (mMediaFactory != null) {
            mMediaFactory.startPlayAudio(uri);
        }
    }

    /**
     * Starts a dump with no size limit, passed on as -1.
     */
    public void startAECDump(String filePath) {
        startAECDump(filePath, -1);
    }

    /**
     * Path and limit are stored so createPeerConnection can start the dump again; if a factory
     * exists, the dump also starts right away.
     */
    public void startAECDump(String filePath, int maxSizeInBytes) {
        mAecFilePath = filePath;
        mAecDumpLimitSize = maxSizeInBytes;
        if (mMediaFactory != null) {
            mMediaFactory.startAecDump(mAecFilePath, maxSizeInBytes);
        }
    }

    /**
     * Clearing the path stops createPeerConnection from restarting the dump and teardown from
     * stopping it a second time.
     */
    public void stopAECDump() {
        mAecFilePath = "";
        if (mMediaFactory != null) {
            mMediaFactory.stopAecDump();
        }
    }
    /**
     * Size limit passed with the dump path; it stays -1 unless startAECDump sets one.
     */
    private int mAecDumpLimitSize = -1;

    public void setConfigIntVar(int key, int value) {
        if (mMediaFactory != null) {
            mMediaFactory.setConfigIntVar(key, value);
        }
    }

    /**
     * Returns 0 when no factory exists, as after teardown.
     */
    public int getConfigIntVar(int key) {
        if (mMediaFactory == null) {
            return 0;
        }
        return mMediaFactory.getConfigIntVar(key);
    }

    /**
     * Prefers the first video track of mLocalStream when that is a local, non-screen stream with
     * media. Only when that test fails does it fall back to mCameraStream, so during a screen
     * share the camera track is returned. A qualifying mLocalStream with no video track gives null
     * and skips the fallback.
     */
    private VideoTrack getLocalVideoTrack() {
        if (mLocalStream != null && mLocalStream.isLocal() && mLocalStream.getMediaStream() != null && !mLocalStream.isHasScreen()) {
            if (mLocalStream.getMediaStream().videoTracks.size() > 0) {
                return mLocalStream.getMediaStream().videoTracks.get(0);
            }
        }else if(mCameraStream!=null && mCameraStream.isLocal() && mCameraStream.getMediaStream() != null && !mCameraStream.isHasScreen()){
            if (mCameraStream.getMediaStream().videoTracks.size() > 0) {
                return mCameraStream.getMediaStream().videoTracks.get(0);
            }
        }

        return null;
    }

    /**
     * Reads only mLocalStream and returns null when it is absent or has no audio track, in which
     * case setAudioEnable changes nothing.
     */
    private AudioTrack getLocalAudioTrack() {
        if (mLocalStream != null && mLocalStream.isLocal() && mLocalStream.getMediaStream() != null ) {
            if (mLocalStream.getMediaStream().audioTracks.size() > 0) {
                return mLocalStream.getMediaStream().audioTracks.get(0);
            }
        }

        return null;
    }

    /**
     * 开启本地视频捕捉
     */
    public void startCameraCapture(){
        // Capture start and stop also toggle the local video track, so frames flow again or stop
        // being sent; after teardown both calls do nothing.
        if(mMediaFactory==null){
            return;
        }
        mMediaFactory.startCameraCapture();
        setVideoEnable(true);
    }
    /**
     * 停止本地视频捕捉
     */
    public void stopCameraCapture(){
        if(mMediaFactory==null){
            return;
        }
        mMediaFactory.stopCameraCapture();
        setVideoEnable(false);
    }

    private void setVideoEnable(boolean enable) {
        VideoTrack videoTrack = getLocalVideoTrack();
        if (videoTrack != null) {
            videoTrack.setEnabled(enable);
        }
    }

    /**
     * Logs the change as an event, then enables or disables the first local audio track.
     */
    public void setAudioEnable(boolean enable) {
        Map<String,String> map=new HashMap<>();
        map.put("enable",String.valueOf(enable));
        AMRTCLogger.event("conference","AudioEnable",map);
        AMRTCLogger.debug(TAG, "set audio enable " + enable);
        AudioTrack audioTrack = getLocalAudioTrack();
        if (audioTrack != null) {
            audioTrack.setEnabled(enable);
        }
    }
    /**
     * Reports true when there is no local audio track.
     */
    public boolean getAudioEnableState(){
        AudioTrack audioTrack = getLocalAudioTrack();
        if (audioTrack != null) {
            return audioTrack.enabled();
        }
        return true;
    }
    public void enableAudioOutput(boolean enable) {
        AMRTCLogger.debug(TAG, "set audio output enable " + enable);
        if (mMediaFactory != null)
            mMediaFactory.enableAudioOutput(enable);
    }

    /**
     * Toggles the stream's first video track locally, then always sends a modify message with
     * video and stream, even when no stream has that id.
     */
    public void streamVideo(String uuid, boolean enable) {
        AMRTCLogger.info(TAG, "stream video enable " + uuid +"  enable " + enable);
        AMRTCMediaStream stream = findStreamById(uuid);
        if (stream != null && stream.getMediaStream() != null) {
            List<VideoTrack> videoTracks = stream.getMediaStream().videoTracks;
            if (videoTracks.size() > 0) {
                AMRTCLogger.info(TAG, "change videoTrack enable status, " + enable);
                videoTracks.get(0).setEnabled(enable);
            }
        }
        JSONObject stateJson = new JSONObject();
        stateJson.put("video", enable);
        stateJson.put("stream", uuid);
        if (mSignalingConnection != null) {
            mSignalingConnection.sendModifyMessageWithSDP(null, stateJson);
        }
    }

    /**
     * Audio counterpart of streamVideo: it toggles the first audio track and always sends a modify
     * message with audio and stream.
     */
    public void streamAudio(String uuid, boolean enable) {
        AMRTCLogger.info(TAG, "stream video enable " + uuid +"  enable " + enable);
        AMRTCMediaStream stream = findStreamById(uuid);
        if (stream != null && stream.getMediaStream() != null) {
            List<AudioTrack> audioTracks = stream.getMediaStream().audioTracks;
            if (audioTracks.size() > 0) {
                audioTracks.get(0).setEnabled(enable);
            }
        }
        JSONObject stateJson = new JSONObject();
        stateJson.put("audio", enable);
        stateJson.put("stream", uuid);
        if (mSignalingConnection != null) {
            mSignalingConnection.sendModifyMessageWithSDP(null, stateJson);
        }
    }

    /**
     * Searches remote streams first, then mLocalStream; mCameraStream and mScreenStream are found
     * only while one of them is the local stream. A null or unknown id gives null.
     */
    public AMRTCMediaStream findStreamById(String uuid) {
        AMRTCMediaStream stream = null;
        for (AMRTCMediaStream remoteStream : mRemoteStreams) {
            if (remoteStream != null && remoteStream.getStreamId().equals(uuid)) {
                stream = remoteStream;
                break;
            }
        }
        if (stream == null && mLocalStream != null && mLocalStream.getStreamId().equals(uuid)) {
            stream = mLocalStream;
        }
        return stream;
    }

    public int getCurrentVideoInputIndex() {
        return mMediaFactory == null ? 0 : mMediaFactory.getCurrentVideoInputIndex();
    }

    /**
     * Refused while no local stream exists, even if the factory could switch devices.
     */
    public void changeVideoInputDevice(int newIndex, AMRTCMediaFactory.SwitchDeviceCallBack callBack) {
        AMRTCLogger.info(TAG, "change device change video device by index:" + newIndex);
        if (mLocalStream == null || mMediaFactory == null) {
            AMRTCLogger.warn(TAG, "changeVideoInputDevice: there's no camera stream sending yet.");
            return;
        }
        mMediaFactory.changeVideoInputDevice(newIndex, callBack);
    }

    /**
     * Switches the audio input on the executor, so the switch is ordered with other PeerConnection
     * work.
     */
    public void changeAudioInputDevice(final String deviceId) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "change audio input device " + deviceId);
                if (mMediaFactory == null) {
                    return;
                }
                mMediaFactory.changeAudioInputDevice(deviceId);
            }
        });
    }

    public void changeAudioOutputDevice(AMRTCAudioManager.AudioDevice deviceId){
        AMRTCLogger.info(TAG, "change audio output device " + deviceId);
        if(mAudioManager!=null){
            mAudioManager.selectAudioDevice(deviceId);
        }
    }

    /**
     * Result of a raw stats query; every failure path in this class passes false together with
     * null reports.
     */
    private interface AMRTCStatsCallbackInternal {
        void onCompleted(boolean success, StatsReport[] reports);
    }

    /**
     * Runs a legacy getStats on the PeerConnection. With a callback, a connection that is absent,
     * closed or failed reports failure and returns without querying. The result arrives on a
     * WebRTC callback thread and counts as failure if teardown has set the close flag by then.
     */
    private void getInstantStatusForMediaInternal(final AMRTCStatsCallbackInternal callback) {
        if (mPeerConnection == null ||
                mPeerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CLOSED ||
                mPeerConnection.iceConnectionState() == PeerConnection.IceConnectionState.FAILED) {
            AMRTCLogger.info(TAG, "Get Status but peer connection has been released or not null");
            if (null != callback) {
                callback.onCompleted(false, null);
                return;
            }
        }
        // The null second argument asks WebRTC for stats on every track instead of one.
        mPeerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(final StatsReport[] statsReports) {
                if (mIsClosePeerConnection) {
                    AMRTCLogger.info(TAG, "get stats but peer connection has been released");
                    if (null != callback) {
                        callback.onCompleted(false, null);
                    }
                    return;
                }
                if (null != callback) {
                    callback.onCompleted(true, statsReports);
                }
            }
        }, null);
    }

    /**
     * Public form of the stats query that converts the raw reports into AMRTCStatsReport objects;
     * on failure the listener gets false and null.
     */
    public void getInstantStatusForMedia(final AMRTCStatsCallback statsCallback) {
        getInstantStatusForMediaInternal(new AMRTCStatsCallbackInternal() {
            @Override
            public void onCompleted(boolean success, StatsReport[] statsReports) {
                if (null != statsCallback) {
                    statsCallback.onCompleted(success, mapStatsReports(statsReports));
                }
            }
        });
    }

    // Convert StatsReports from webrtc to AMRTCStatsReports
    private AMRTCStatsReport[] mapStatsReports(StatsReport[] statsReports) {
        // Copies reports position by position and keeps null reports and null values as nulls, so
        // indices match the input; a null array maps to null.
        if (null == statsReports) {
            return null;
        }
        AMRTCStatsReport[] amrtcReports = new AMRTCStatsReport[statsReports.length];
        for (int i = 0; i < statsReports.length; i++) {
            StatsReport report = statsReports[i];
            if (null == report) {
                amrtcReports[i] = null;
                continue;
            }
            StatsReport.Value[] values = report.values;
            if (null == values) {
                amrtcReports[i] = new AMRTCStatsReport(report.id, report.type, report.timestamp, null);
                continue;
            }
            AMRTCStatsReport.AMRTCValue[] amrtcValues = new AMRTCStatsReport.AMRTCValue[values.length];
            for (int j = 0; j < values.length; j++) {
                StatsReport.Value value = values[j];
                if (null == value) {
                    amrtcValues[j] = null;
                } else {
                    amrtcValues[j] = new AMRTCStatsReport.AMRTCValue(value.name, value.value);
                }
            }
            amrtcReports[i] = new AMRTCStatsReport(report.id, report.type, report.timestamp, amrtcValues);
        }
        return amrtcReports;
    }

    /**
     * Sorts ssrc reports into audio and video entries and flags each as send or receive, depending
     * on whether bytesSent or bytesRecv is present. Audio in either direction and received video
     * are kept only when their SSRC is in the matching SDP; sent video is kept only when its
     * trackId is the camera or screen track of mLocalStream. VideoBwe reports are merged into one
     * map.
     */
    private void getStatusForMedia(final AMRTCStatsCollectorCallback statsCollectorCallback) {
        getInstantStatusForMediaInternal(new AMRTCStatsCallbackInternal() {
            @Override
            public void onCompleted(boolean success, StatsReport[] statsReports) {
                if (!success) {
                    return;
                }
                AMRTCStats amrtcStats = new AMRTCStats();
                for (int i = 0; i < statsReports.length; i++) {
                    StatsReport statsReport = statsReports[i];
                    if (TextUtils.equals("ssrc", statsReport.type)) {
                        Map<String, Object> dataInf = convertStatsValuesToMap(statsReport.values);
                        String mediaType = String.valueOf(dataInf.get("mediaType"));
                        if (TextUtils.equals("audio", mediaType)) {
                            if (dataInf.containsKey("bytesSent")) {
                                if (isSSRCInSdp(statsReport.id, true)) {
                                    dataInf.put("sendAudio", true);
                                    amrtcStats.audioStats.add(dataInf);
                                }
                            } else if (dataInf.containsKey("bytesRecv")) {
                                if (isSSRCInSdp(statsReport.id, false)) {
                                    dataInf.put("receiveAudio", true);
                                    // Receive SSRCs are recorded against their trackId here, and
                                    // getStreamBySSRC depends on this mapping.
                                    mSsrcToTrackId.put(String.valueOf(dataInf.get("ssrc")), String.valueOf(dataInf.get("trackId")));
                                    amrtcStats.audioStats.add(dataInf);
                                }
                            }
                        } else if (TextUtils.equals("video", mediaType)) {
                            if (dataInf.containsKey("bytesSent")) {
                                // At most one of these ids is non-empty, since one requires
                                // mLocalStream without a screen and the other with one.
                                String videoTrackId = getSendVideoTrackId();
                                String screenTrackId = getSendScreenTrackId();
                                if (!TextUtils.isEmpty(videoTrackId) && videoTrackId.equals(dataInf.get("trackId"))) {
                                    dataInf.put("sendVideo", true);
                                    amrtcStats.videoStats.add(dataInf);
                                } else if (!TextUtils.isEmpty(screenTrackId) && screenTrackId.equals(dataInf.get("trackId"))) {
                                    // Entries flagged sendScreen are collected, but handleAllStats
                                    // looks only for sendVideo, so they do not reach sendMap.
                                    dataInf.put("sendScreen", true);
                                    amrtcStats.videoStats.add(dataInf);
                                }
                            } else if (dataInf.containsKey("bytesRecv")) {
                                if (isSSRCInSdp(statsReport.id, false)) {
                                    String trackId = String.valueOf(dataInf.get("trackId"));
                                    getStreamByTrackId(trackId, true);
                                    mSsrcToTrackId.put(String.valueOf(dataInf.get("ssrc")), String.valueOf(dataInf.get("trackId")));
                                    dataInf.put("receiveVideo", true);
                                    amrtcStats.videoStats.add(dataInf);
                                }
                            }
                        }
                    } else if ("VideoBwe".equals(statsReport.type)) {
                        Map<String, Object> bwe = convertStatsValuesToMap(statsReport.values);
                        amrtcStats.videoBwe.putAll(bwe);
                    }
                }
                if (null != statsCollectorCallback) {
                    statsCollectorCallback.onStatsDelivered(amrtcStats);
                }
            }
        });
    }

    /**
     * Samples stats every second after a one-second delay. Only deliveries that succeed are
     * counted, so a report goes out after ten good samples, not after exactly ten seconds. At the
     * tenth sample each receive SSRC is reported in its own call, audio before video, followed by
     * the send snapshot as JSON, and then all collected data is cleared.
     */
    public void startGetStats(final AMRTCStatsGroupListener amrtcStatsGroupListener) {
        mStatsExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                getStatusForMedia(new AMRTCStatsCollectorCallback() {
                    @Override
                    public void onStatsDelivered(AMRTCStats amrtcStats) {
                        mDataCount++;
                        handleAllStats(amrtcStats);

                        //每累计10次统计回调一次
                        if (mDataCount == 10) {
                            if (amrtcStatsGroupListener != null) {
                                if (!recvAudioMap.isEmpty()) {
                                    for (String ssrc : recvAudioMap.keySet()) {
                                        Map<String, List<Object>> recvAudio = recvAudioMap.get(ssrc);
                                        if (recvAudio != null && !recvAudio.isEmpty()) {
                                            reportMap.clear();
                                            tempData.clear();
                                            tempData.put(ssrc, recvAudio);
                                            reportMap.put("recvAudio", tempData);
                                            //回调接收音频
                                            amrtcStatsGroupListener.onGetStatsReceiveGroup(reportMap, false);
                                        }
                                    }
                                }

                                if (recvVideoMap.size() > 0) {
                                    for (String ssrc : recvVideoMap.keySet()) {
                                        Map<String, List<Object>> recvVideo = recvVideoMap.get(ssrc);
                                        if (recvVideo != null && recvVideo.size() > 0) {
                                            reportMap.clear();
                                            tempData.clear();
                                            tempData.put(ssrc, recvVideo);
                                            reportMap.put("recvVideo", tempData);
                                            //回调接收视频
                                            amrtcStatsGroupListener.onGetStatsReceiveGroup(reportMap, true);
                                        }
                                    }
                                }

                                //回调发送数据
                                amrtcStatsGroupListener.onGetStatsGroup(JSON.toJSONString(sendMap));
                            }
                            clearLocalStats();
                            mDataCount = 0;
                        }
                    }
                });
            }
        }, 1, 1, TimeUnit.SECONDS);//这里每1秒
    }

    /**
     * Drops every receive SSRC but only empties the send maps, so keys such as sendVideoBwe remain
     * as empty maps until the next sample.
     */
    private void clearLocalStats() {
        recvAudioMap.clear();
        recvVideoMap.clear();
        for (String s : sendMap.keySet()) {
            Map<String, Object> data = sendMap.get(s);
            if (data != null) {
                data.clear();
            }
        }

    }

    /**
     * Folds one sample into the window maps. Unlike receive data, the bandwidth estimates under
     * sendVideoBwe are replaced completely each second, with aliased keys.
     */
    private void handleAllStats(AMRTCStats amrtcStats) {
        List<Map<String, Object>> stats = amrtcStats.audioStats;
        handleStats(stats, "receiveAudio", recvAudioMap, "sendAudio", "sendAudio");
        List<Map<String, Object>> videoStats = amrtcStats.videoStats;
        handleStats(videoStats, "receiveVideo", recvVideoMap, "sendVideo", "sendVideo");
        Set<String> bweKeys = amrtcStats.videoBwe.keySet();
        Map<String, Object> sendBwe = sendMap.get("sendVideoBwe");
        if (sendBwe == null) {
            sendBwe = new HashMap<>();
            sendMap.put("sendVideoBwe", sendBwe);
        } else {
            sendBwe.clear();
        }
        for (String key : bweKeys) {
            String aliasKey = mStatsKeyAliases.get(key);
            if (TextUtils.isEmpty(aliasKey)) {
                aliasKey = key;
            }
            sendBwe.put(aliasKey, amrtcStats.videoBwe.get(key));
        }
    }

    /**
     * Receive entries are those whose receiveFlag is true. For each SSRC they store the first sample
     * of every key, and later samples are appended only for keys in mStatsList, compared after
     * renaming. Example: over one window a key like googExpandRate collects up to 10 values under
     * expRate, while googCodecName keeps its first value under Codec. Send entries are those whose
     * sendFlag is true; their map under sendKey is replaced by the latest sample.
     */
    private void handleStats(List<Map<String, Object>> list, String receiveFlag, Map<String, Map<String, List<Object>>> map, String sendFlag, String sendKey) {
        // One pass handles both directions, because a single entry is checked for the receive flag
        // first and then for the send flag.
        for (Map<String, Object> data : list) {
            Object object = data.get(receiveFlag);
            // The flags are the Booleans set in getStatusForMedia; entries without this flag skip
            // the receive branch.
            if (object != null && (Boolean) object) {
                // Values from convertStatsValuesToMap come from WebRTC stat values, which are
                // strings, so the ssrc is read with a cast.
                String ssrc = (String) data.get("ssrc");
                Map<String, List<Object>> data1 = map.get(ssrc);
                if (data1 == null) {
                    data1 = new HashMap<>();
                    map.put(ssrc, data1);
                }
                Set<String> keys = data.keySet();
                for (String dataKey : keys) {
                    Object value = data.get(dataKey);
                    String aliasKey = mStatsKeyAliases.get(dataKey);
                    if (!TextUtils.isEmpty(aliasKey)) {
                        dataKey = aliasKey;
                    }
                    List<Object> objects = data1.get(dataKey);
                    if (objects == null) {
                        objects = new ArrayList<>();
                        objects.add(value);
                        data1.put(dataKey, objects);
                    } else {
                        if (objects.size() == 0) {
                            objects.add(value);
                        } else if (objects.size() > 0) {
                            if (mStatsList.contains(dataKey)) {
                                objects.add(value);
                            }
                        }
                    }
                }
            }

            Object pushObject = data.get(sendFlag);
            if (pushObject != null && (Boolean) pushObject) {
                Map<String, Object> push = sendMap.get(sendKey);
                if (push == null) {
                    push = new HashMap<>();
                    sendMap.put(sendKey, push);
                }
                // Each send sample replaces the previous one, so sendMap always holds the latest
                // values.
                push.clear();
                Set<String> keys = data.keySet();
                for (String key : keys) {
                    Object value = data.get(key);
                    String aliasKey = mStatsKeyAliases.get(key);
                    if (!TextUtils.isEmpty(aliasKey)) {
                        key = aliasKey;
                    }
                    push.put(key, value);
                }
            }
        }
    }

    /**
     * Later values with the same name overwrite earlier ones; null or empty input gives an empty
     * map.
     */
    private Map<String, Object> convertStatsValuesToMap(StatsReport.Value[] values) {
        Map<String, Object> map = new HashMap<>();
        if (values == null || values.length <= 0) {
            return map;
        }
        for (int i = 0; i < values.length; i++) {
            StatsReport.Value value = values[i];
            map.put(value.name, value.value);
        }
        return map;
    }


    /**
     * Builds fresh constraints with IceRestart and creates the offer from the caller's thread, not
     * the executor. In STABLE the offer is rewritten by regularSdpString, set locally and sent as
     * a modify message. Outside STABLE it is only logged and is not cached the way renegotiation
     * offers are.
     */
    public void connectIceRestart() {
        AMRTCLogger.info(TAG, " connect ice restart ");
        AMRTCLogger.event(TAG,"iceRestart",null);
        MediaConstraints constraints = new MediaConstraints();
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        if (mDataChannelFlag) {
            constraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        }
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", isReceiveAudio?"true":"false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        mPeerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {

                    String regularSdp = regularSdpString(sessionDescription.description, mRemoteSdp != null ? mRemoteSdp.description : "");
                    mLocalSdp = new SessionDescription(sessionDescription.type, regularSdp);
                    AMRTCLogger.info(TAG, " connect ice restart and set local sdp " + String.valueOf(mLocalSdp));
                    if (mLocalSdp != null ) {
                        mPeerConnection.setLocalDescription(new SdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sessionDescription) {
                            }

                            @Override
                            public void onSetSuccess() {
                                if (mSignalingConnection != null) {
                                    mSignalingConnection.sendModifyMessageWithSDP(mLocalSdp, null);
                                }
                            }

                            @Override
                            public void onCreateFailure(String s) {

                            }

                            @Override
                            public void onSetFailure(String s) {
                                AMRTCLogger.error(TAG, "set local sdp failed " + s);
                                Map<String,String> map=new HashMap<>();
                                map.put("errMsg","setLocalDescriptionOnFailed");
                                map.put("errCode","301");
                                map.put("value","signalError");
                                AMRTCLogger.event(TAG, "signalError", map);
                            }
                        }, mLocalSdp);
                    } else {
                        AMRTCLogger.error(TAG, "connectIceRestart setLocalDescription  mLocalSdp is null");
                    }
                } else {
                    AMRTCLogger.error(TAG, "create offer success and peerConnection state is not stable");
                }
            }

            @Override
            public void onCreateFailure(String s) {
                AMRTCLogger.error(TAG, "create sdp failed with " + s);
                Map<String,String> map=new HashMap<>();
                map.put("errMsg","createOfferFailed");
                map.put("errCode","302");
                map.put("value","signalError");
                AMRTCLogger.event(TAG, "signalError", map);
            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onSetFailure(String s) {

            }
        }, constraints);
    }

    /**
     * Converts the ICE servers, gathers candidates continually, stores the default constraints in
     * mMediaConstraints for later offers, and creates the PeerConnection with this object as
     * observer. When enabled, an ordered data channel is opened, and a requested AEC dump is
     * started again.
     */
    private void createPeerConnection(List<AMRTCIceServer> iceServers) {
        List<PeerConnection.IceServer> webRTCIceServers = new ArrayList<>();
        for (AMRTCIceServer iceServer : iceServers) {
            webRTCIceServers.add(iceServer.convertToWebrtcServer());
        }
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(webRTCIceServers);
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // Set whether or not mDataChannelFlag is true; the flag only adds the constraint and
        // creates the channel.
        rtcConfig.enableRtpDataChannel = true;
        mMediaConstraints = new MediaConstraints();
        mMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        if (mDataChannelFlag) {
            mMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        }
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", isReceiveAudio?"true":"false"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        mPeerConnection = mMediaFactory.createPeerConnectionWithConfiguration(rtcConfig,
                mMediaConstraints, this);
        if(mDataChannelFlag){
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = true;
            mDataChannel = mPeerConnection.createDataChannel("SaturnDataChannel", init);
            // This object observes the channel, so onStateChange and onMessage below handle its
            // events.
            mDataChannel.registerObserver(this);
            AMRTCLogger.info(TAG, " create data channel ");
        }
        if (!TextUtils.isEmpty(mAecFilePath)) {
            mMediaFactory.startAecDump(mAecFilePath, mAecDumpLimitSize);
        }
        AMRTCLogger.recordSuccess("media.createPeer");
    }

    /**
     * Stops stats at once on the caller's thread, then queues a final task that sets the close
     * flag, stops capture and playback, disposes the data channel before the PeerConnection and
     * releases the factory. The executor is shut down afterwards, so that task still runs but
     * nothing new is accepted, and a later call returns early once the flag is set.
     */
    private void destroyConnection() {
        if (mIsClosePeerConnection) {
            AMRTCLogger.debug(TAG, "connection has been released");
            return;
        }
        if (mStatsExecutor!=null && !mStatsExecutor.isShutdown()){
            mStatsExecutor.shutdownNow();
            mStatsExecutor=null;
        }
        submitTask(new Runnable() {
                    @Override
                    public void run() {
                        AMRTCLogger.info(TAG, "destroy media connection");
                        // Set first, so every task submitted from here on, and any stats result
                        // still in flight, is discarded.
                        mIsClosePeerConnection = true;
                        if (mLocalStream != null && mLocalStream.isHasVideo()) {
                            AMRTCLogger.info(TAG, "release local view");
                            mMediaFactory.stopCameraCapture();
                            mLocalStream.stopPlay();
                        }else if (mLocalStream != null && mLocalStream.isHasScreen()){
                            mMediaFactory.stopScreenCapture();
                            mLocalStream.stopPlay();
                        }
                        mLocalStream = null;
                        for (AMRTCMediaStream amrtcMediaStream : mRemoteStreams) {
                            AMRTCLogger.info(TAG, "release remote view");
                            amrtcMediaStream.stopPlay();
                        }
                        mRemoteStreams.clear();
                        if (!TextUtils.isEmpty(mAecFilePath)) {
                            mAecFilePath = "";
                            mMediaFactory.stopAecDump();
                        }
                        if (mDataChannel != null) {
                            mDataChannel.dispose();
                            mDataChannel = null;
                        }
                        if (mPeerConnection != null) {
                            mPeerConnection.dispose();
                            mPeerConnection = null;
                        }
                        mMediaFactory.release();
                        mMediaFactory = null;
                    }
                });


        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    /**
     * Rewrites an SDP before it is set locally. For a main local stream with audio, Opus
     * parameters are forced and the FEC mode is checked against the remote SDP. The local stream
     * id and type are then tagged in, and with simulcast and main video an SSRC SIM group is
     * inserted once.
     */
    private String regularSdpString(String sdp, String remoteSdp) {
        if (mLocalStream != null && mLocalStream.isMain() && mLocalStream.getMediaStream() != null && mLocalStream.getMediaStream().audioTracks.size() > 0) {
            OpusParam opusParam = new OpusParam();
            opusParam.maxAverageBitrate = 16000;
            opusParam.maxPlaybackRate = 16000;
            opusParam.minPtime = 10;
            opusParam.stereo = false;
            opusParam.useDtx = true;
            opusParam.useInbandFec = true;
            opusParam.nack = true;
            // Example: a local FEC version of 2 with a remote version of 2 keeps aaFec 2 and turns
            // off in-band FEC and NACK, while a remote version of 1 or none sets aaFec 0 and
            // leaves both on. With no remote SDP yet, the local version stays and both remain on.
            String fecVersion = ALSdpUtils.al_sdpByGetAAFecVersion(sdp);
            if (TextUtils.isEmpty(fecVersion)) {
                opusParam.aaFec = 0;
            } else {
                opusParam.aaFec = Integer.valueOf(fecVersion);
            }
            if (!TextUtils.isEmpty(remoteSdp)) {
                String remoteFecVersion = ALSdpUtils.al_sdpByGetAAFecVersion(remoteSdp);
                if (TextUtils.isEmpty(remoteFecVersion) || TextUtils.isEmpty(fecVersion) || !remoteFecVersion.equals(fecVersion)) {
                    opusParam.aaFec = 0;
                } else {
                    opusParam.useInbandFec = false;
                    opusParam.nack = false;
                }
            }
            AMRTCLogger.info(TAG, "modify opus param " + sdp);
            sdp = ALSdpUtils.al_sdpByModifyOpusParam(opusParam, sdp);
        }
        if (mLocalStream != null) {
            sdp = ALSdpUtils.al_sdpByInsertingSaturnTagWithStreamId(mLocalStream.getStreamId(), mLocalStream.getType(), sdp);
        }
        AMRTCLogger.info(TAG, "al_sdpByInsertingSaturnTagWithStreamId " + sdp);
        boolean hasMainVideo = false;
        if (mLocalStream != null && mLocalStream.getMediaStream() != null && mLocalStream.isMain() && mLocalStream.getMediaStream().videoTracks.size() > 0) {
            hasMainVideo = true;
        }
        // The SIM check stops an SDP that already has the group from getting a second one.
        if (mUseSimulcast && hasMainVideo && !sdp.contains("SIM")) {
            sdp = ALSdpUtils.al_sdpByInsertingSSRCGroupSIM(sdp);
            AMRTCLogger.info(TAG, "al_sdpByInsertingSSRCGroupSIM " + sdp);
        }
        return sdp;
    }

    /**
     * Answers a remote offer on the executor with receive-only constraints. The answer is
     * rewritten by regularSdpString and sent once it is set, but only if the state reads STABLE
     * when the answer is created; otherwise it is dropped with a log message. Answers get no
     * projector conversion.
     */
    private void createAnswer() {
        AMRTCLogger.debug(TAG, "create answer");
        submitTask(new Runnable() {
            @Override
            public void run() {
                MediaConstraints constraints = new MediaConstraints();
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", isReceiveAudio?"true":"false"));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                mPeerConnection.createAnswer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                            String regularSdp = regularSdpString(sessionDescription.description, mRemoteSdp != null ? mRemoteSdp.description : "");
                            mLocalSdp = new SessionDescription(sessionDescription.type, regularSdp);
                            AMRTCLogger.info(TAG, " create answer and set local sdp " + String.valueOf(mLocalSdp));
                            if (mLocalSdp != null) {
                                mPeerConnection.setLocalDescription(new SdpObserver() {
                                    @Override
                                    public void onCreateSuccess(SessionDescription sessionDescription) {

                                    }

                                    @Override
                                    public void onSetSuccess() {
                                        if (mSignalingConnection != null) {
                                            mSignalingConnection.sendAnswerMessageWithSDP(mLocalSdp);
                                        }
                                    }

                                    @Override
                                    public void onCreateFailure(String s) {

                                    }

                                    @Override
                                    public void onSetFailure(String s) {
                                        AMRTCLogger.error(TAG, "set local sdp failed " + s);
                                    }
                                }, mLocalSdp);
                            } else {
                                AMRTCLogger.error(TAG, "createAnswer setLocalDescription  mLocalSdp is null");
                            }
                        } else {
                            AMRTCLogger.error(TAG, "create answer success and peerConnection state is not stable");
                        }
                    }

                    @Override
                    public void onCreateFailure(String s) {
                        AMRTCLogger.error(TAG, "create answer failed " + s);
                        Map<String,String> map=new HashMap<>();
                        map.put("errMsg","createAnswerFailed");
                        map.put("errCode","303");
                        map.put("value","signalError");
                        AMRTCLogger.event(TAG, "signalError", map);
                    }

                    @Override
                    public void onSetSuccess() {

                    }

                    @Override
                    public void onSetFailure(String s) {

                    }
                }, constraints);
            }
        });

    }

    /**
     * Whichever comes second, signaling success or factory init, creates the PeerConnection and
     * reports Connected. Both methods synchronize on this, so the two may arrive on different threads. A failed
     * connect does nothing here.
     */
    @Override
    public synchronized void connectSignaling(boolean success) {
        if (success) {
            AMRTCLogger.info(TAG, "connectSignaling success ");
            if (mIsFactoryInit) {
                AMRTCLogger.info(TAG, "init PeerConnection ");
                AMRTCLogger.recordStart("media.createPeer");
                // publishStream may already have built the PeerConnection, so it is never created
                // twice.
                if (mPeerConnection == null) {
                    createPeerConnection(getIceServersFromParam());
                }
                if (mAMRTCMediaConnectionEventCallback != null) {
                    mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
                }
            } else {
                isNeedCreatePeerConnection = true;
            }
        }
    }

    /**
     * Other half of the handshake in connectSignaling: marks the factory ready and, if signaling
     * already succeeded, creates the PeerConnection unless it exists and reports Connected.
     */
    @Override
    public synchronized void onInitSuccess() {
        mIsFactoryInit = true;
        AMRTCLogger.info(TAG, "peerConnection Factory onInitSuccess success ");
        if (isNeedCreatePeerConnection) {
            AMRTCLogger.recordStart("media.createPeer");
            AMRTCLogger.info(TAG, "init PeerConnection ");
            if (mPeerConnection == null) {
                createPeerConnection(getIceServersFromParam());
            }
            if (mAMRTCMediaConnectionEventCallback != null) {
                mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
            }
        }
    }

    /**
     * Any type other than answer, null included, is applied as an offer, which makes
     * setRemoteDescriptionInternal create an answer.
     */
    @Override
    public void getRemoteSdp(String sdp, String type, JSONObject data) {
        final SessionDescription.Type sdpType = "answer".equals(type) ? SessionDescription.Type.ANSWER : SessionDescription.Type.OFFER;
        final SessionDescription sessionDescription = new SessionDescription(sdpType, sdp);
        setRemoteDescriptionInternal(sessionDescription, false);
    }

    /**
     * Applies a remote description on the executor. On success it becomes mRemoteSdp, and an offer
     * also triggers createAnswer. firstNeg only adds timing records, and without a PeerConnection
     * the description is dropped silently.
     */
    private void setRemoteDescriptionInternal(final SessionDescription sdp, final boolean firstNeg) {
        AMRTCLogger.info(TAG, "[SignalingState setting remote sdp]");
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection != null) {
                    if (firstNeg) {
                        AMRTCLogger.recordStart("media.remoteSDP");
                    }
                    mPeerConnection.setRemoteDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {

                        }

                        @Override
                        public void onSetSuccess() {
                            if (firstNeg) {
                                AMRTCLogger.recordSuccess("media.remoteSDP");
                            }
                            AMRTCLogger.info(TAG, "set remote sdp success " + sdp.description);
                            mRemoteSdp = sdp;
                            // Only offers need a reply; an applied answer just updates mRemoteSdp.
                            if (sdp.type == SessionDescription.Type.OFFER) {
                                createAnswer();
                            }

                        }

                        @Override
                        public void onCreateFailure(String s) {

                        }

                        @Override
                        public void onSetFailure(String s) {
                            if (firstNeg) {
                                AMRTCLogger.recordFailed("media.remoteSDP", s);
                            }
                            AMRTCLogger.error(TAG, "set remote sdp failed  " + s);
                            Map<String,String> map=new HashMap<>();
                            map.put("errMsg","setRemoteDescriptionFailed");
                            map.put("errCode","304");
                            map.put("value","signalError");
                            AMRTCLogger.event(TAG,"signalError",map);
                        }
                    }, sdp);
                }
            }
        });
    }

    /**
     * Goes from SSRC to track id to stream, and returns null until stats collection has recorded
     * the SSRC.
     */
    public AMRTCMediaStream getStreamBySSRC(String ssrc, boolean isVideo) {
        String trackId = mapSSRCToTrackId(ssrc);
        if (TextUtils.isEmpty(trackId)) {
            AMRTCLogger.warn(TAG, " get stream by ssrc failed , can't find trackId by ssrc ");
            return null;
        }

        return getStreamByTrackId(trackId, isVideo);
    }

    public String mapSSRCToTrackId(String ssrc) {
        if (TextUtils.isEmpty(ssrc)) {
            AMRTCLogger.warn(TAG, " get stream by ssrc failed , ssrc is empty ?");
            return null;
        }

        return mSsrcToTrackId.get(ssrc);

    }

    /**
     * Compares only the first track of the requested kind in each remote stream and returns the
     * first match.
     */
    private AMRTCMediaStream getStreamByTrackId(String trackId, boolean isVideo) {
        AMRTCMediaStream tempStream = null;
        for (AMRTCMediaStream amrtcMediaStream : mRemoteStreams) {
            if (amrtcMediaStream != null && amrtcMediaStream.getMediaStream() != null) {
                MediaStream stream = amrtcMediaStream.getMediaStream();
                if (isVideo) {
                    if (stream.videoTracks.size() > 0 && TextUtils.equals(trackId, stream.videoTracks.get(0).id())) {
                        tempStream = amrtcMediaStream;
                        break;
                    }
                } else {
                    if (stream.audioTracks.size() > 0 && TextUtils.equals(trackId, stream.audioTracks.get(0).id())) {
                        tempStream = amrtcMediaStream;
                        break;
                    }
                }
            }
        }

        return tempStream;
    }

    /**
     * On add, the streams listed under streams are announced. On remove, only an event is raised,
     * and the entry stays in mRemoteStreams until WebRTC removes the media in onRemoveStream.
     */
    @Override
    public void getStreamChange(JSONObject data, boolean isAdd, String streamId) {
        if (isAdd) {
            JSONArray streams = data.getJSONArray("streams");
            if (streams != null && streams.size() > 0) {
                handleAddStreams(streams, streamId);
            } else {
                AMRTCLogger.error(TAG, "on streams add , but streams is empty");
            }
        } else {
            String remoteStreamId = data.getString("stream");
            AMRTCMediaStream removeStream = findStreamById(remoteStreamId);
            if (removeStream != null && mAMRTCMediaConnectionEventCallback != null) {
                mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamRemoved, removeStream);
            } else {
                AMRTCLogger.error(TAG, "on streams remove , but stream  is empty");
            }
        }
    }

    /**
     * When the triggering id contains screen, screen streams are moved to the front before they
     * are announced: each is inserted at index 0 while others are appended, so screens come out in
     * reverse arrival order. Example: camA, screen1, camB, screen2 becomes screen2, screen1, camA,
     * camB. With the subscribe limit on, both paths skip ids not in mSubscribeIds.
     */
    private void handleAddStreams(JSONArray streams, String streamId) {
        int length = streams.size();
        if (streamId != null &&streamId.contains("screen")) {
            int screenShareStreamIndex = 0;
            List<JSONObject> subStreams = new LinkedList<>();
            for (int i = 0; i < length; i++) {
                JSONObject remoteStream = streams.getJSONObject(i);
                String id = remoteStream.getString("id");
                boolean isScreen;
                isScreen = id != null && id.contains("screen");

                if (isEnableSubscribeLimit) {
                    if (mSubscribeIds.contains(remoteStream.getString("id"))) {
                        if (isScreen) {
                            subStreams.add(screenShareStreamIndex, remoteStream);
                        } else {
                            subStreams.add(remoteStream);
                        }
                    } else {
                        AMRTCLogger.error(TAG, "on streams add , subscirbeIds no contains current stream , ignore this stream");
                        continue;
                    }

                } else {
                    if (isScreen) {
                        subStreams.add(screenShareStreamIndex, remoteStream);
                    } else {
                        subStreams.add(remoteStream);
                    }

                }
            }
            for (JSONObject subStream : subStreams) {
                handleAddStream(subStream);
            }
        } else {
            for (int i = 0; i < length; i++) {
                JSONObject remoteStream = streams.getJSONObject(i);
                if (isEnableSubscribeLimit) {
                    if (mSubscribeIds.contains(remoteStream.getString("id"))) {
                        handleAddStream(remoteStream);
                    } else {
                        AMRTCLogger.error(TAG, "on streams add , subscirbeIds no contains current stream , ignore this stream");
                        continue;
                    }
                } else {
                    handleAddStream(remoteStream);
                }

            }
        }
    }

    /**
     * Registers an unknown id as a placeholder remote stream without media, which onAddStream
     * later fills, and reuses a known id. The added event fires in both cases.
     */
    private void handleAddStream(JSONObject streamJson) {
        AMRTCMediaStream stream = findStreamById(streamJson.getString("id"));
        if (stream == null) {
            AMRTCMediaStreamOptions options = new AMRTCMediaStreamOptions.Builder().
                    local(false)
                    .id(streamJson.getString("id"))
                    .mtype(streamJson.getString("mtype"))
                    .display(streamJson.getString("display"))
                    .build();
            stream = new AMRTCMediaStream(options, null);
            mRemoteStreams.add(stream);
        }
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded, stream);
        }
    }

    /**
     * Passes the ringback flag from the message to the app.
     */
    @Override
    public void ringSignaling(JSONObject data) {
        boolean ringback = data.getBooleanValue("ringback");
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onRing(ringback);
        }
    }

    /**
     * The answer event fires as soon as the remote description is queued, before it has been
     * applied.
     */
    @Override
    public void answerSignaling(SessionDescription description, boolean firstNeg) {
        setRemoteDescriptionInternal(description, firstNeg);
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventAnswer);
        }
    }

    /**
     * Forwards the server's responseCode and responseMsg to the app.
     */
    @Override
    public void getSignalResponseError(JSONObject data) {
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onSignalError(data.getIntValue("responseCode"),data.getString("responseMsg"));
        }
    }


    /**
     * A remote hangup is only reported, with its cause code and text, and teardown is left to the
     * app. Any other hangup tears down the connection and an owned transport here and then reports
     * Disconnected, which still reaches the callback because only disconnect clears it.
     */
    @Override
    public void hangupSignaling(JSONObject data, boolean remoteHangUp) {
        AMRTCLogger.error(TAG, "hangupSignaling , content is " + data.toJSONString());
        if (remoteHangUp) {
            if (mAMRTCMediaConnectionEventCallback != null) {
                // 603 is kept only when reading causeCode throws.
                int code = 603;
                try {
                    code = data.getIntValue("causeCode");
                } catch (Exception e) {
                    AMRTCLogger.warn(TAG, "no causeCode found ");
                }
                mAMRTCMediaConnectionEventCallback.onHangUp(code, data.getString("cause"));
            }
        } else {
            destroyConnection();
            //由外部注入的传输层 由外部负责生命周期
            destroyTransport();
            if (mAMRTCMediaConnectionEventCallback != null) {
                mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDisconnected);
            }
        }
    }

    /**
     * A failed signaling connect is reported to the app as a hang-up with the server's cause.
     */
    @Override
    public void signalingConnectedFailed(JSONObject data) {
        AMRTCLogger.error(TAG, "signalingConnectedFailed " + data);
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onHangUp(data.getIntValue("causeCode"), data.getString("cause"));
        }
    }

    @Override
    public void onGetSignalStateToSls(JSONObject json) {
    }

    /**
     * Stores the grade on the named stream before raising the event; an unknown stream or an
     * absent callback only logs.
     */
    @Override
    public void onNetGrade(JSONObject data) {
        String streamId = data.getString("stream");
        AMRTCMediaStream stream = findStreamById(streamId);
        if (mAMRTCMediaConnectionEventCallback != null && stream != null) {
            stream.updateNetGrade(data.getIntValue("grade"));
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetGrade, stream);
        } else {
            AMRTCLogger.error(TAG, "onNetGrade failed ,can't find stream by Id " + streamId);
        }
    }

    /**
     * Maps the status without regard to case: DISCONNECTED and WEAK stay, and anything else, null
     * included, becomes NORMAL. A true weak flag then turns NORMAL into WEAK. Example: status
     * normal with weak true gives WEAK, and status disconnected with weak true gives DISCONNECTED.
     */
    @Override
    public void onNetWeak(JSONObject data) {
        String streamId = data.getString("stream");
        AMRTCMediaStream stream = findStreamById(streamId);
        if (mAMRTCMediaConnectionEventCallback != null && stream != null) {
            String status = data.getString("status");
            boolean isWeak = data.containsKey("weak") ? data.getBooleanValue("weak") : false;
            String value = "DISCONNECTED";
            if (!"DISCONNECTED".equalsIgnoreCase(status)) {
                if ("WEAK".equalsIgnoreCase(status)) {
                    value = "WEAK";
                } else {
                    value = "NORMAL";
                }
            }
            stream.updateNetStatus(isWeak && TextUtils.equals(value, "NORMAL") ? "WEAK" : value);
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak, stream);
        } else {
            AMRTCLogger.error(TAG, "onNetWeak failed ,can't find stream by Id " + streamId);
        }
    }

    /**
     * Tells the app that video from this stream is no longer received; onOpenVideo raises the
     * matching receive event.
     */
    @Override
    public void onCloseVideo(JSONObject data) {
        String streamId = data.getString("stream");
        AMRTCMediaStream stream = findStreamById(streamId);
        if (mAMRTCMediaConnectionEventCallback != null && stream != null) {
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamNotReceive, stream);
        } else {
            AMRTCLogger.error(TAG, " close video failed ,can't find stream by Id " + streamId);
        }
    }

    @Override
    public void onOpenVideo(JSONObject data) {
        String streamId = data.getString("stream");
        AMRTCMediaStream stream = findStreamById(streamId);
        if (mAMRTCMediaConnectionEventCallback != null && stream != null) {
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamReceive, stream);
        } else {
            AMRTCLogger.error(TAG, " open video failed ,can't find stream by Id " + streamId);
        }
    }

    /**
     * Turns the channel flag into an open or a close event for the app.
     */
    @Override
    public void onGetSignalChannelOpenState(boolean open) {
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(open ?
                    AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen :
                    AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateClose);
        }
    }

    /**
     * Each return to STABLE handles at most one cached item: a screen-share action first, else an
     * ordinary stream action, else a cached offer. The remaining items wait for later STABLE
     * changes.
     */
    @Override
    public void onSignalingChange(final PeerConnection.SignalingState signalingState) {
        AMRTCLogger.info(TAG, "[onSignalingChange]: " + signalingState);
        submitTask(new Runnable() {
            @Override
            public void run() {
                switch (signalingState) {
                    case STABLE:
                        if (mScreenShareActions.size() > 0) {
                            AMRTCMediaStreamAction action = mScreenShareActions.poll();
                            AMRTCLogger.info(TAG, "[onSignalingChange stable and handle cache screen share action ] ");
                            AMRTCLogger.info(TAG, "[handle screen share action ]  " + action);
                            handleStreamAction(action);
                        } else if (mCacheMediaStreamActions.size() > 0) {
                            AMRTCLogger.info(TAG, "[onSignalingChange stable and handle cache action ] ");
                            AMRTCMediaStreamAction action = mCacheMediaStreamActions.poll();
                            AMRTCLogger.info(TAG, "[handle cache action ]  " + action);
                            handleStreamAction(action);
                        } else if (mCacheLocalSessionDescription.size() > 0) {
                            // Offers were cached raw in onRenegotiationNeeded, so they are
                            // rewritten now against the current remote SDP and local stream,
                            // though without projector conversion.
                            SessionDescription sdp = mCacheLocalSessionDescription.poll();
                            String regularSdp = regularSdpString(sdp.description, mRemoteSdp != null ? mRemoteSdp.description : "");
                            mLocalSdp = new SessionDescription(sdp.type, regularSdp);
                            AMRTCLogger.info(TAG, "on signal change set local sdp " + regularSdp);
                            if (mLocalSdp != null) {
                                mPeerConnection.setLocalDescription(new SdpObserver() {
                                    @Override
                                    public void onCreateSuccess(SessionDescription sessionDescription) {

                                    }

                                    @Override
                                    public void onSetSuccess() {
                                        AMRTCLogger.info(TAG, "set local sdp success");
                                        // The first local description set through either this path
                                        // or onRenegotiationNeeded goes out as an invite; later
                                        // ones go out as modify messages.
                                        if (mIsFirstCreateSDP) {
                                            if (mSignalingConnection != null) {
                                                mSignalingConnection.sendInviteMessageWithSDP(mLocalSdp);
                                            }
                                            mIsFirstCreateSDP = false;
                                        } else {
                                            if (mSignalingConnection != null) {
                                                mSignalingConnection.sendModifyMessageWithSDP(mLocalSdp, null);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCreateFailure(String s) {

                                    }

                                    @Override
                                    public void onSetFailure(String s) {
                                        AMRTCLogger.info(TAG, "set local sdp failed  " + s);
                                        Map<String,String> map=new HashMap<>();
                                        map.put("errMsg","setLocalDescriptionFailed");
                                        map.put("errCode","301");
                                        map.put("value","signalError");
                                        AMRTCLogger.event(TAG,"signalError",map);
                                    }
                                }, mLocalSdp);
                            } else {
                                AMRTCLogger.error(TAG, "createAnswer setLocalDescription  mLocalSdp is null");
                            }
                        }
                        break;
                    case CLOSED:
                        // A closed signaling state lets a later ICE success report negotiation
                        // success again.
                        mMediaNegotiationSuccess = false;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Replays a cached action. publish and unPublish call the private add and remove directly
     * because this runs in STABLE, while subscribe and unSubscribe go back through the public
     * methods, which check the state again. Unknown action names are ignored.
     */
    private void handleStreamAction(AMRTCMediaStreamAction action) {
        if (action == null) {
            return;
        }
        switch (action.mediaAction) {
            case  "publish" : {
                addStream(action.mediaStream);
                break;
            }
            case "unPublish":{
                removeStream(action.mediaStream);
                break;
            }
            case "subscribe":{
                subscribeStream(action.mediaStream);
                break;
            }
            case "unSubscribe":{
                unsubscribeStream(action.mediaStream);
                break;
            }
        }
    }
    /**
     * Forwards each local candidate as a candidate info message holding sdpMLineIndex, sdpMid and
     * the candidate text, then records its type. Example: host, then srflx, then host again gives
     * host, srflx.
     */
    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "[onIceCandidate] iceCandidate" + String.valueOf(iceCandidate));

                JSONObject jsonCandidate = new JSONObject();
                JSONObject candidateInf = new JSONObject();
                jsonCandidate.put("candidate", candidateInf);
                candidateInf.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                candidateInf.put("sdpMid", iceCandidate.sdpMid);
                candidateInf.put("candidate", iceCandidate.sdp);
                if (mSignalingConnection != null) {
                    mSignalingConnection.sendInfoMessageWithSDP("candidate", jsonCandidate);
                }
                Map<String, Object> candInf = convertIceCandidateToMap(iceCandidate.sdp);
                String candType = candInf.get("type").toString();
                if (TextUtils.isEmpty(mIceCandidateStage)) {
                    mIceCandidateStage = candType;
                } else {
                    if (!mIceCandidateStage.contains(candType)) {
                        mIceCandidateStage = String.format("%s, %s", mIceCandidateStage, candType);
                    }
                }
            }
        });
    }
    /**
     * Splits the text after candidate: on single spaces and reads fields by position: 0
     * foundation, 1 component, 2 protocol, 3 priority, 4 address, 5 port, 7 type, skipping the typ
     * keyword at 6. Fewer than eight fields, or no candidate: prefix, gives an empty map.
     */
    private Map<String, Object> convertIceCandidateToMap(String ice) {
        Map<String, Object> jsonInf = new HashMap<>();
        int index = ice.indexOf("candidate:");
        if (index > -1) {
            index += "candidate:".length();
            String iceString = ice.substring(index);
            String[] iceInf = iceString.split(" ");
            if (iceInf.length >= 8) {
                jsonInf.put("component", iceInf[1]);
                jsonInf.put("type", iceInf[7]);
                jsonInf.put("foundation", iceInf[0]);
                jsonInf.put("protocol", iceInf[2]);
                jsonInf.put("address", iceInf[4]);
                jsonInf.put("port", iceInf[5]);
                jsonInf.put("priority", iceInf[3]);
                jsonInf.put("fields", iceInf);
            }
        }
        return jsonInf;
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    /**
     * Reports negotiation success once, on the first CONNECTED or COMPLETED after start, FAILED or
     * CLOSED, and FAILED also reports failure. DISCONNECTED only logs and keeps the flag, so
     * recovering to CONNECTED raises no second success event.
     */
    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
        AMRTCLogger.info(TAG, "onIceConnectionChange" + iceConnectionState);
        submitTask(new Runnable() {
            @Override
            public void run() {
                switch (iceConnectionState) {
                    case CONNECTED:
                    case COMPLETED:
                        if (!mMediaNegotiationSuccess) {
                            AMRTCLogger.info(TAG, "[IceConnectionState]:RTCIceConnectionStateCompleted");
                            mMediaNegotiationSuccess = true;
                            if (mAMRTCMediaConnectionEventCallback != null) {
                                mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);
                            }
                        }
                        break;
                    case FAILED:
                        AMRTCLogger.error(TAG, "[IceConnectionState]:RTCIceConnectionStateFailed");
                        mMediaNegotiationSuccess = false;
                        if (mAMRTCMediaConnectionEventCallback != null) {
                            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationFailed);
                        }
                        break;
                    case DISCONNECTED:
                        AMRTCLogger.error(TAG, "[IceConnectionState]:RTCIceConnectionStateDisconnected");
                        break;
                    case CLOSED:
                        mMediaNegotiationSuccess = false;
                        AMRTCLogger.warn(TAG, "[IceConnectionState]:RTCIceConnectionStateClosed");
                        break;
                    case NEW:
                    case CHECKING:
                        break;
                    default:
                        break;
                }

            }
        });

    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    /**
     * When gathering completes, an end-of-candidates marker goes to the server in the same
     * candidate info message used for candidates.
     */
    @Override
    public void onIceGatheringChange(final PeerConnection.IceGatheringState iceGatheringState) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "[onIceGatheringChange]: " + String.valueOf(iceGatheringState));
                if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                    JSONObject candidateInf = new JSONObject();
                    candidateInf.put("candidate", "end-of-candidates");
                    //发送完成标识给服务器
                    if (mSignalingConnection != null) {
                        mSignalingConnection.sendInfoMessageWithSDP("candidate", candidateInf);
                    }
                }

            }
        });
    }


    /**
     * Attaches WebRTC's remote media to the placeholder from handleAddStream when one exists
     * without media; otherwise a new remote entry is made from the id alone. Audio is then turned
     * off if the config disables it, video is set as the controller decides, and the stream is
     * reported as subscribed.
     */
    @Override
    public void onAddStream(final MediaStream mediaStream) {
        AMRTCLogger.info(TAG, "webrtc add remote stream: " + mediaStream.getId());
        submitTask(new Runnable() {
            @Override
            public void run() {
                String streamId = mediaStream.getId();
                AMRTCLogger.info(TAG, "add remote stream: " + streamId);
                AMRTCMediaStream stream = findStreamById(streamId);
                if (stream != null && stream.getMediaStream() == null) {
                    stream.setMediaStream(mediaStream);
                } else {
                    AMRTCMediaStreamOptions options = new AMRTCMediaStreamOptions.Builder().id(streamId)
                            .local(false).build();
                    stream = new AMRTCMediaStream(options, mediaStream, null);
                    mRemoteStreams.add(stream);
                }
                //全房间的音频流禁用
                if (!isReceiveAudio) {
                    AMRTCLogger.info(TAG, "disable audio for " + streamId);
                    streamAudio(streamId, false);
                }
                // 由控制器决定视频的开关
                if (mMediaStreamController != null) {
                    if (mMediaStreamController.shouldDisableVideo(streamId)) {
                        if (mMediaStreamController.shouldModifyAddedStream(streamId, false)) {
                            streamVideo(streamId, false);
                        }
                    } else {
                        if (mMediaStreamController.shouldModifyAddedStream(streamId, true)) {
                            streamVideo(streamId, true);
                        }
                    }
                    AMRTCLogger.info(TAG, "disable video for " + streamId);
                } else {
                    streamVideo(streamId, true);
                }
                if (mAMRTCMediaConnectionEventCallback != null) {
                    mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed, stream);
                }
            }
        });

    }

    /**
     * Removes the stream from the list and detaches its media before notifying, then closes it
     * after the listener has run.
     */
    @Override
    public void onRemoveStream(final MediaStream mediaStream) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                String streamId = mediaStream.getId();
                AMRTCLogger.info(TAG, "remove remote stream: " + streamId);
                AMRTCMediaStream stream = findStreamById(streamId);
                if (stream != null) {
                    mRemoteStreams.remove(stream);
                    stream.setMediaStream(null);
                    if (mAMRTCMediaConnectionEventCallback != null) {
                        mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamUnSubscribed, stream);
                    }
                    stream.close();
                }
            }
        });

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    /**
     * Creates an offer on the executor with mMediaConstraints. In STABLE it is rewritten by
     * regularSdpString and handleScreenProjectorSdp, set locally, and sent as an invite the first
     * time and as modify afterwards. Otherwise the raw offer is cached for onSignalingChange
     * unless the connection is closed.
     */
    @Override
    public void onRenegotiationNeeded() {
        if (mIsClosePeerConnection) {
            AMRTCLogger.warn(TAG, "onRenegotiationNeeded but peerConnection close or localStream is null");
            return;
        }
        AMRTCLogger.debug(TAG, "onRenegotiationNeeded");
        submitTask(new Runnable() {
            @Override    
            public void run() {
                AMRTCLogger.info(TAG, " creating local sdp");
                // Teardown can dispose the connection between queueing and running, so the
                // PeerConnection is checked again here.
                if (mPeerConnection == null || mPeerConnection.signalingState() == PeerConnection.SignalingState.CLOSED) {
                    return;
                }
                AMRTCLogger.recordStart("media.localSDP");
                mPeerConnection.createOffer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                            AMRTCLogger.info(TAG, " get sdp " + sessionDescription.description);
                            String regularSdp = regularSdpString(sessionDescription.description, mRemoteSdp != null ? mRemoteSdp.description : "");
                            regularSdp = handleScreenProjectorSdp(regularSdp);
                            mLocalSdp = new SessionDescription(sessionDescription.type, regularSdp);
                            AMRTCLogger.info(TAG, "set local sdp " + regularSdp);
                            if (mLocalSdp != null ) {
                                mPeerConnection.setLocalDescription(new SdpObserver() {
                                    @Override
                                    public void onCreateSuccess(SessionDescription sessionDescription) {

                                    }

                                    @Override
                                    public void onSetSuccess() {
                                        AMRTCLogger.info(TAG, "set local sdp success");
                                        if (mIsFirstCreateSDP) {
                                            if (mSignalingConnection != null) {
                                                mSignalingConnection.sendInviteMessageWithSDP(mLocalSdp);
                                            }
                                            mIsFirstCreateSDP = false;
                                        } else {
                                            if (mSignalingConnection != null) {
                                                mSignalingConnection.sendModifyMessageWithSDP(mLocalSdp, null);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCreateFailure(String s) {

                                    }

                                    @Override
                                    public void onSetFailure(String s) {
                                        AMRTCLogger.info(TAG, "set local sdp failed  " + s);
                                        Map<String,String> map=new HashMap<>();
                                        map.put("errMsg","setLocalDescriptionFailed");
                                        map.put("errCode","301");
                                        map.put("value","signalError");
                                        AMRTCLogger.event(TAG,"signalError",map);
                                    }
                                }, mLocalSdp);
                            } else {
                                AMRTCLogger.error(TAG, "onRenegotiationNeeded setLocalDescription  mLocalSdp is null");
                            }
                        } else {
                            if (mPeerConnection.signalingState() != PeerConnection.SignalingState.CLOSED) {
                                AMRTCLogger.debug(TAG, "peerConnection.signalingState is not RTCSignalingStateStable");
                                // The raw offer is cached here; onSignalingChange rewrites it once
                                // the state is STABLE again.
                                mCacheLocalSessionDescription.offer(sessionDescription);
                            }
                        }
                    }

                    @Override
                    public void onCreateFailure(String s) {
                        AMRTCLogger.error(TAG, "create sdp failed with " + s);
                    }

                    @Override
                    public void onSetSuccess() {

                    }

                    @Override
                    public void onSetFailure(String s) {

                    }
                }, mMediaConstraints);
            }
        });

    }

    /**
     * With projector conversion on, the text from the first H264/90000 rtpmap for payload 127 up
     * to one character before the first FID ssrc-group is replaced by a fixed block for payload
     * 107, and the exact m=video entry shown is swapped for the fixed projector order. Both
     * markers must be present and in that order, or substring throws; an m=video entry with other
     * text stays as it is.
     */
    private String handleScreenProjectorSdp(String regularSdp) {
        if (!convertProjectorSdp) {
            return regularSdp;
        }
        int begin = regularSdp.indexOf("a=rtpmap:127 H264/90000");
        int end = regularSdp.indexOf("a=ssrc-group:FID") - 1;
        String subString = regularSdp.substring(begin, end);
        AMRTCLogger.debug(TAG, "handleScreenProjectorSdp " + subString);
        String projectorSdp = "a=rtpmap:107 H264/90000\n" +
                "a=rtcp-fb:107 ccm fir\n" +
                "a=rtcp-fb:107 nack\n" +
                "a=rtcp-fb:107 nack pli\n" +
                "a=rtcp-fb:107 goog-remb\n" +
                "a=rtcp-fb:107 transport-cc\n" +
                "a=fmtp:107 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\n" +
                "a=rtpmap:116 red/90000\n" +
                "a=rtpmap:99 rtx/90000\n" +
                "a=fmtp:99 apt=107\n" +
                "a=rtpmap:98 rtx/90000\n" +
                "a=fmtp:98 apt=116\n" +
                "a=rtpmap:117 ulpfec/90000";
        String videoRawString = "m=video 9 UDP/TLS/RTP/SAVPF 127 97 98 99 100";
        String projectorVideoString = "m=video 9 UDP/TLS/RTP/SAVPF 100 101 107 116 117 96 97 99 98";
        return regularSdp.replace(subString, projectorSdp).replace(videoRawString, projectorVideoString);
    }

    public void dtmf(int code) {

    }



    /**
     * Maps data channel states to events: CLOSED reports a failed data channel and OPEN a
     * connected one, both only while the PeerConnection is not closed. Other states raise nothing.
     */
    @Override
    public void onStateChange() {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mDataChannel == null || mPeerConnection == null) {
                    return;
                }
                AMRTCLogger.info(TAG, "[dataChannel onStateChange]:" + mDataChannel.state());
                if (mDataChannel.state() == DataChannel.State.CLOSED && mPeerConnection.signalingState() != PeerConnection.SignalingState.CLOSED) {
                    if (mAMRTCMediaConnectionEventCallback != null) {
                        mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnectedFailed);
                    }
                } else {
                    if (mDataChannel.state() == DataChannel.State.OPEN && mPeerConnection.signalingState() != PeerConnection.SignalingState.CLOSED) {
                        if (mAMRTCMediaConnectionEventCallback != null) {
                            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnected);
                        }
                    }
                }

            }
        });
    }

    /**
     * Decodes the buffer as UTF-8, applies sub_video requests to the local encodings, and answers
     * any signal message not yet marked as a response by echoing it back with response true, so
     * the echo is not answered again. Every message, unparseable ones included, is also forwarded
     * to onData.
     */
    @Override
    public void onMessage(final DataChannel.Buffer buffer) {
        String msg = null;
        // A heap buffer is read through its backing array; otherwise the remaining bytes are
        // copied out first.
        if (buffer.data.hasArray()) {
            msg = new String(buffer.data.array(), Charset.forName("UTF-8"));
        } else {
            byte[] arr = new byte[buffer.data.remaining()];
            buffer.data.get(arr);
            msg = new String(arr, Charset.forName("UTF-8"));
        }
        if (!TextUtils.isEmpty(msg)) {
            AMRTCLogger.info(TAG, "handle data channel msg " + msg);
            try {
                JSONObject message = JSON.parseObject(msg);
                String type = message.getString("type");
                if (TextUtils.equals(type, "signal")) {
                    JSONObject content = message.getJSONObject("content");
                    if (content != null) {
                        //未回复过的信令需要处理并回复
                        Boolean isResponse = content.getBoolean("response");
                        // A response flag that is absent or false marks a request that still needs
                        // an answer.
                        if (isResponse == null || !isResponse) {
                            String cmd = content.getString("cmd");
                            if ("sub_video".equalsIgnoreCase(cmd)) {
                                Boolean small = content.getBoolean("small");
                                Boolean hd = content.getBoolean("main");
                                changeLocalVideo(small, hd);
                            }

                            content.put("response", true);
                            sendData(message.toJSONString());
                        }
                    }
                }
            } catch (Exception e) {
                AMRTCLogger.error(TAG, " handle data channel msg error", e);
            }
        }

        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onData(msg);
        }
    }

    /**
     * Encoding 0 follows small and encoding 1 follows main, and a null flag leaves that encoding
     * as it is. Example: small false and main true turns the first encoding off and the second on;
     * with only one encoding, main has no effect.
     */
    private void changeLocalVideo(Boolean small,  Boolean main) {
        if (mCameraRtpSender != null) {
            AMRTCLogger.info(TAG, "change local video " + small + "   isHDopen " + main);
            RtpParameters rtpParameters = mCameraRtpSender.getParameters();
            if (rtpParameters != null && rtpParameters.encodings != null) {
                if (small != null && rtpParameters.encodings.size() > 0) {
                    RtpParameters.Encoding encoding = rtpParameters.encodings.get(0);
                    encoding.active = small;
                }
                if (main != null && rtpParameters.encodings.size() > 1) {
                    RtpParameters.Encoding encoding = rtpParameters.encodings.get(1);
                    encoding.active = main;
                }

            }
            // The parameters are written back even when no encoding was changed.
            mCameraRtpSender.setParameters(rtpParameters);
        }
    }

    @Override
    public void onBufferedAmountChange(long l) {

    }

    /**
     * Passes WebRTC message codes straight to the app callback.
     */
    @Override
    public void onWebRtcMsg( final int what){
        AMRTCLogger.debug(TAG, "onWebRtcMsg : "+what);
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onWebRtcMsg(what);
        }
    }


    @Override
    public void onTrack(RtpTransceiver transceiver) {

    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {

    }
    /**
     * Cuts five characters from the front and ten from the end of the report id to get the SSRC,
     * then looks for it in the local SDP for send or the remote SDP for receive. It returns false
     * while that SDP is not set.
     */
    boolean isSSRCInSdp(String reportId, boolean sendFlag) {
        String ssrc = reportId.substring(5, reportId.length() - 10);
        if (sendFlag && null != mLocalSdp && !TextUtils.isEmpty(ssrc) && mLocalSdp.description.contains(ssrc)) {
            return true;
        } else if (!sendFlag && null != mRemoteSdp && !TextUtils.isEmpty(ssrc) && null != mRemoteSdp && mRemoteSdp.description.contains(ssrc)) {
            return true;
        }
        return false;
    }


    /**
     * Returns the camera track id only while mLocalStream is a local non-screen stream with video,
     * and an empty string otherwise.
     */
    private String getSendVideoTrackId() {
        if (mLocalStream != null && mLocalStream.isLocal() && !mLocalStream.isHasScreen() && mLocalStream.getMediaStream() != null && mLocalStream.getMediaStream().videoTracks.size() > 0) {
            return mLocalStream.getMediaStream().videoTracks.get(0).id();
        }
        return "";
    }

    /**
     * Screen counterpart of getSendVideoTrackId; the two never both return an id, because one
     * requires a screen stream and the other excludes it.
     */
    String getSendScreenTrackId() {
        if (mLocalStream != null && mLocalStream.isHasScreen() && mLocalStream.getMediaStream() != null && mLocalStream.getMediaStream().videoTracks.size() > 0) {
            return mLocalStream.getMediaStream().videoTracks.get(0).id();
        }
        return "";
    }

}
