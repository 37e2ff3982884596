/* Stand-in for WebRTC (org.webrtc), whose native engine cannot run on this JVM: plain classes with only the members the
 * project calls; no media flows, no frames, no GL (see the README, "Stand-ins"). */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Negotiation without media: offers and answers are SDP text listing the added streams' tracks (one "a=ssrc:N msid:STREAM
 * TRACK" line each), descriptions move the signaling state as WebRTC does, the streams a remote description lists are
 * reported as added or removed, and once both descriptions are set and signaling is STABLE again ICE goes CHECKING then
 * CONNECTED and data channels open (carried to the remote data candidate, see DataChannel). The first local description
 * gathers one host candidate on 127.0.0.1. Calls are serialised, as the SDK makes them from several threads.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public static class IceServer {
        public final List<String> urls = new ArrayList<>();
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            urls.add(uri);
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public boolean enableRtpDataChannel;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onTrack(RtpTransceiver transceiver);

        void onWebRtcMsg(int what);
    }

    private static final Random RANDOM = new Random();

    private final RTCConfiguration config;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    private final Map<String, Long> localSsrcs = new LinkedHashMap<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Map<String, Long> remoteSsrcs = new LinkedHashMap<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final long sessionId = Math.abs(RANDOM.nextLong() % 1000000000000L);
    private int sessionVersion = 1;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    public synchronized SignalingState signalingState() { return signalingState; }

    public synchronized IceConnectionState iceConnectionState() { return iceConnectionState; }

    public synchronized List<RtpSender> getSenders() { return new ArrayList<>(senders); }

    public synchronized boolean addStream(MediaStream stream) {
        if (signalingState == SignalingState.CLOSED || localStreams.contains(stream)) return false;
        localStreams.add(stream);
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        for (MediaStreamTrack track : tracks) {
            senders.add(new RtpSender(track));
            if (!localSsrcs.containsKey(track.id())) localSsrcs.put(track.id(), 1000000000L + RANDOM.nextInt(2000000000));
        }
        observer.onRenegotiationNeeded();
        return true;
    }

    public synchronized void removeStream(MediaStream stream) {
        if (!localStreams.remove(stream)) return;
        for (int i = senders.size() - 1; i >= 0; i--) {
            MediaStreamTrack track = senders.get(i).track();
            if (stream.audioTracks.contains(track) || stream.videoTracks.contains(track)) senders.remove(i);
        }
        observer.onRenegotiationNeeded();
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        dataChannels.add(channel);
        if (iceConnectionState == IceConnectionState.CONNECTED) {
            channel.connectTo(remoteDescription.description);
            channel.setState(DataChannel.State.OPEN);
        }
        return channel;
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState == SignalingState.CLOSED) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        List<String> kinds = new ArrayList<>();
        if (hasLocal("audio") || !"false".equals(constraints.get("OfferToReceiveAudio"))) kinds.add("audio");
        if (hasLocal("video") || !"false".equals(constraints.get("OfferToReceiveVideo"))) kinds.add("video");
        if (!dataChannels.isEmpty()) kinds.add("application");
        // The observer is called synchronously on the caller's thread while this object's lock is
        // held; WebRTC delivers these callbacks later on its signaling thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(kinds, constraints)));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called in state " + signalingState);
            return;
        }
        List<String> kinds = new ArrayList<>();
        for (String line : remoteDescription.description.split("\r?\n")) {
            if (line.startsWith("m=")) kinds.add(line.substring(2, line.indexOf(' ')));
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(kinds, constraints)));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = nextState(sdp.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER);
        if (next == null) {
            sdpObserver.onSetFailure("SetLocalDescription " + sdp.type + " called in state " + signalingState);
            return;
        }
        localDescription = sdp;
        setSignalingState(next);
        sdpObserver.onSetSuccess();
        if (iceGatheringState == IceGatheringState.NEW) {
            iceGatheringState = IceGatheringState.GATHERING;
            observer.onIceGatheringChange(iceGatheringState);
            String mid = firstMid(sdp.description);
            // WebRTC gathers candidates from the device's network interfaces and reports them
            // asynchronously; this stub reports one fixed candidate (loopback address, port 9)
            // from inside this call, and only on the first local description.
            observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0"));
            if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
                iceGatheringState = IceGatheringState.COMPLETE;
                observer.onIceGatheringChange(iceGatheringState);
            }
        }
        connectIfNegotiated();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = nextState(sdp.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER);
        if (next == null) {
            sdpObserver.onSetFailure("SetRemoteDescription " + sdp.type + " called in state " + signalingState);
            return;
        }
        remoteDescription = sdp;
        setSignalingState(next);
        updateRemoteStreams(sdp.description);
        sdpObserver.onSetSuccess();
        connectIfNegotiated();
    }

    /**
     * An offer is taken in STABLE or in the state it leads to; an answer only in the state its offer left.
     * Returns the new state, or null when the description does not fit the current state.
     */
    private SignalingState nextState(SessionDescription.Type type, SignalingState answerFrom, SignalingState offerTo) {
        if (signalingState == SignalingState.CLOSED) return null;
        if (type == SessionDescription.Type.OFFER) {
            return signalingState == SignalingState.STABLE || signalingState == offerTo ? offerTo : null;
        }
        if (type == SessionDescription.Type.ANSWER) {
            return signalingState == answerFrom ? SignalingState.STABLE : null;
        }
        // A provisional answer (PRANSWER) or any other type is refused here, so the PRANSWER
        // signaling states are never entered; WebRTC accepts a provisional answer and moves to
        // HAVE_LOCAL_PRANSWER or HAVE_REMOTE_PRANSWER.
        return null;
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private void connectIfNegotiated() {
        if (iceConnectionState != IceConnectionState.NEW || signalingState != SignalingState.STABLE
                || localDescription == null || remoteDescription == null) {
            return;
        }
        // No connectivity checks are run and remote candidates are never needed: ICE passes
        // through CHECKING to CONNECTED on the same thread. In WebRTC this only happens after
        // candidate pairs succeed, and it can fail.
        setIceConnectionState(IceConnectionState.CHECKING);
        setIceConnectionState(IceConnectionState.CONNECTED);
        observer.onIceConnectionReceivingChange(true);
        for (DataChannel channel : dataChannels) {
            channel.connectTo(remoteDescription.description);
            // A channel opens as soon as ICE is CONNECTED, whether or not its WebSocket has
            // connected; until then sends are queued in DataChannel. In WebRTC a channel opens
            // only once the SCTP association is up.
            channel.setState(DataChannel.State.OPEN);
        }
    }

    /** Adds the streams the remote description lists and removes those it no longer lists. */
    private void updateRemoteStreams(String sdp) {
        Map<String, MediaStream> listed = new LinkedHashMap<>();
        String kind = "";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                String[] parts = line.substring("a=ssrc:".length()).split(" ");
                if (parts.length < 3) continue;
                String streamId = parts[1].substring("msid:".length());
                String trackId = parts[2];
                MediaStream stream = listed.get(streamId);
                if (stream == null) {
                    stream = remoteStreams.containsKey(streamId) ? remoteStreams.get(streamId) : new MediaStream(streamId);
                    listed.put(streamId, stream);
                }
                remoteSsrcs.put(trackId, Long.parseLong(parts[0]));
                if ("audio".equals(kind) && !hasTrack(stream.audioTracks, trackId)) stream.addTrack(new AudioTrack(trackId));
                if ("video".equals(kind) && !hasTrack(stream.videoTracks, trackId)) stream.addTrack(new VideoTrack(trackId));
            }
        }
        for (MediaStream stream : new ArrayList<>(remoteStreams.values())) {
            if (!listed.containsKey(stream.getId())) {
                remoteStreams.remove(stream.getId());
                observer.onRemoveStream(stream);
            }
        }
        for (MediaStream stream : listed.values()) {
            if (remoteStreams.put(stream.getId(), stream) == null) observer.onAddStream(stream);
        }
    }

    private static boolean hasTrack(List<? extends MediaStreamTrack> tracks, String id) {
        for (MediaStreamTrack track : tracks) {
            if (track.id().equals(id)) return true;
        }
        return false;
    }

    private boolean hasLocal(String kind) {
        for (MediaStream stream : localStreams) {
            if (!("audio".equals(kind) ? stream.audioTracks : stream.videoTracks).isEmpty()) return true;
        }
        return false;
    }

    private static String firstMid(String sdp) {
        int index = sdp.indexOf("a=mid:");
        return index < 0 ? "audio" : sdp.substring(index + 6).split("\r?\n")[0];
    }

    /** One m-section per kind (mid = kind, Plan B style), each listing the local tracks of that kind. */
    private String buildSdp(List<String> kinds, MediaConstraints constraints) {
        // The generated SDP has no ICE credentials (a=ice-ufrag, a=ice-pwd), no DTLS fingerprint
        // and no candidates, all of which WebRTC puts in every offer and answer. It has only one
        // codec per media section: opus 111 for audio and VP8 96 for video.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(sessionVersion++)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (String kind : kinds) sdp.append(' ').append(mid(kind));
        sdp.append("\r\na=msid-semantic: WMS");
        for (MediaStream stream : localStreams) sdp.append(' ').append(stream.getId());
        sdp.append("\r\n");
        for (String kind : kinds) {
            if ("application".equals(kind)) {
                sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:data\r\n");
                continue;
            }
            boolean audio = "audio".equals(kind);
            boolean receive = !"false".equals(constraints.get(audio ? "OfferToReceiveAudio" : "OfferToReceiveVideo"));
            boolean send = hasLocal(kind);
            sdp.append("m=").append(kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111\r\n" : " 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\na=")
                    .append(send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive")).append("\r\n")
                    .append(audio ? "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n"
                            : "a=rtpmap:96 VP8/90000\r\n");
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : audio ? stream.audioTracks : stream.videoTracks) {
                    long ssrc = localSsrcs.get(track.id());
                    sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(sessionId).append("\r\n")
                            .append("a=ssrc:").append(ssrc).append(" msid:").append(stream.getId()).append(' ')
                            .append(track.id()).append("\r\n");
                }
            }
        }
        return sdp.toString();
    }

    private static String mid(String kind) {
        return "application".equals(kind) ? "data" : kind;
    }

    /**
     * One "ssrc" report per sent and per received track (legacy ids ssrc_N_send / ssrc_N_recv) naming its ssrc, media
     * type and track; the byte counts are 0 because no media flows.
     */
    public synchronized boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<>();
        double now = System.currentTimeMillis();
        for (RtpSender sender : senders) {
            MediaStreamTrack sent = sender.track();
            Long ssrc = localSsrcs.get(sent.id());
            if (ssrc == null || (track != null && track != sent)) continue;
            reports.add(new StatsReport("ssrc_" + ssrc + "_send", "ssrc", now, new StatsReport.Value[]{
                    new StatsReport.Value("ssrc", String.valueOf(ssrc)), new StatsReport.Value("mediaType", sent.kind()),
                    new StatsReport.Value("trackId", sent.id()), new StatsReport.Value("bytesSent", "0")}));
        }
        for (MediaStream stream : remoteStreams.values()) {
            List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
            tracks.addAll(stream.videoTracks);
            for (MediaStreamTrack received : tracks) {
                if (track != null && track != received) continue;
                Long ssrc = remoteSsrcs.get(received.id());
                reports.add(new StatsReport("ssrc_" + ssrc + "_recv", "ssrc", now, new StatsReport.Value[]{
                        new StatsReport.Value("ssrc", String.valueOf(ssrc)), new StatsReport.Value("mediaType", received.kind()),
                        new StatsReport.Value("trackId", received.id()), new StatsReport.Value("bytesRecv", "0")}));
            }
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    public synchronized void dispose() {
        if (signalingState != SignalingState.CLOSED) {
            setSignalingState(SignalingState.CLOSED);
            setIceConnectionState(IceConnectionState.CLOSED);
        }
        for (DataChannel channel : dataChannels) channel.setState(DataChannel.State.CLOSED);
        localStreams.clear();
        senders.clear();
    }
}
