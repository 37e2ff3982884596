/*
 * Runs the meeting SDK under Robolectric against a local MeetingServer and records what the app is
 * told. setUp grants audio and camera permissions and adds a front and a back camera when the
 * shadow CameraManager lists none. It then clears the SDK's static device manager and starts the
 * server with users "1", "2" and "3". A test builds a config with config, joins Alice through join
 * or joinAlice, adds other members with peer, and polls the Recorder through waitFor. tearDown
 * leaves the meeting if Alice is still joined, closes each peer, then stops the server.
 */
package com.obravex.meeting;

import static com.obravex.meeting.MeetingPeer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.obravex.meeting.api.AMSDKActionCallBack;
import com.obravex.meeting.api.AMSDKChatMessage;
import com.obravex.meeting.api.AMSDKErrorCode;
import com.obravex.meeting.api.AMSDKFinishCode;
import com.obravex.meeting.api.AMSDKMeetingCallBack;
import com.obravex.meeting.api.AMSDKMeetingConfig;
import com.obravex.meeting.api.AMSDKMeetingManager;
import com.obravex.meeting.api.AMSDKMeetingStatus;
import com.obravex.meeting.api.AMSDKShareScreenStatus;
import com.obravex.meeting.api.device.AMSDKDeviceManager;
import com.obravex.meeting.api.logger.AMSDKLoggerPrinter;
import com.obravex.meeting.api.member.AMSDKClientListEvent;
import com.obravex.meeting.api.member.AMSDKMeetingClient;
import com.obravex.meeting.api.member.AMSDKStatusEvent;
import com.obravex.meeting.api.render.AMSDKEglBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.meetingserver.MeetingServer;

/**
 * The meeting SDK against the meeting server stand-in on 127.0.0.1: one member (Alice) joins through
 * AMSDKMeetingManager, the others (Bob, Carol) are MeetingPeers; what the app hears is recorded.
 */
public abstract class MeetingTestBase {
    /**
     * The same meeting id goes into Alice's config and every peer's join, so they all meet in one
     * meeting.
     */
    static final String MEETING = "meeting-1";
    /**
     * Boolean.getBoolean reads the system property, so this is true only when the test JVM runs
     * with -Dmeeting.debug=true.
     */
    static final boolean DEBUG = Boolean.getBoolean("meeting.debug");

    MeetingServer server;
    AMSDKMeetingManager manager;
    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * Recorder and empty peer list.
     */
    final Recorder recorder = new Recorder();
    final List<MeetingPeer> peers = new ArrayList<>();

    /** What the app hears from the SDK. */
    static final class Recorder extends AMSDKMeetingCallBack {
        /**
         * SDK callbacks may add entries on another thread while the test thread polls, so the
         * lists are synchronized; iterating one must hold its lock, as heard(String) does.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        /**
         * volatile, so the polling test thread sees the flag and codes written by callback
         * threads; finished and error keep only the latest code.
         */
        volatile boolean joined;
        volatile AMSDKFinishCode finished;
        volatile AMSDKErrorCode error;
        final List<AMSDKMeetingStatus> statuses = Collections.synchronizedList(new ArrayList<>());
        final List<AMSDKChatMessage> chats = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onMeetingJoined() {
            joined = true;
        }

        @Override
        public void onMeetingStatusChange(AMSDKMeetingStatus status) {
            statuses.add(status);
        }

        @Override
        public void onMeetingFinish(AMSDKFinishCode code, String reason) {
            finished = code;
        }

        @Override
        public void onError(AMSDKErrorCode code, String reason) {
            error = code;
        }

        @Override
        public void onChatMessage(AMSDKChatMessage msg, AMSDKMeetingClient client) {
            chats.add(msg);
            // An entry reads "chat Bob hi"; when no client is given it reads "chat null hi".
            heard.add("chat " + (client == null ? null : client.getName()) + " " + msg.getText());
        }

        @Override
        public void onReceiveAudioMute(AMSDKMeetingClient requester, boolean mute) {
            heard.add("mute request " + requester.getName() + " " + mute);
        }

        @Override
        public void onClientListChange(List<? extends AMSDKMeetingClient> clients, AMSDKClientListEvent event) {
            for (AMSDKMeetingClient c : clients) {
                // One entry per client, "<event> <name>", so a list of two clients adds two
                // entries.
                heard.add(event + " " + c.getName());
            }
        }

        @Override
        public void onClientStatusChange(AMSDKMeetingClient client, AMSDKStatusEvent event) {
            // The whole client state goes into one line, for example "<event> Bob online:true
            // audio:false video:true ringing:false", so a test can wait on a prefix of it.
            heard.add(event + " " + client.getName() + " online:" + client.isOnline() + " audio:" + client.isAudioOn()
                    + " video:" + client.isVideoOn() + " ringing:" + client.isRinging());
        }

        @Override
        public void onShareScreenStatusChange(AMSDKShareScreenStatus status) {
        }

        /**
         * Prefix match: heard("chat Bob") is true once "chat Bob hello" has been recorded.
         * Iterating the synchronized list needs its lock.
         */
        boolean heard(String what) {
            synchronized (heard) {
                for (String h : heard) {
                    if (h.startsWith(what)) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    /** An action's outcome: null until it ends, then "ok" or its error code. */
    static final class Outcome implements AMSDKActionCallBack {
        /**
         * volatile because the SDK may call onSuccess or onFailed on a thread other than the one
         * in await.
         */
        volatile String result;

        @Override
        public void onSuccess() {
            result = "ok";
        }

        @Override
        public void onFailed(String errCode, String errorMsg) {
            result = errCode;
        }

        /**
         * Blocks in waitFor until either callback has run, then returns "ok" or the failure's
         * error code.
         */
        String await() {
            waitFor(() -> result != null);
            return result;
        }
    }

    /** Logs go to the printer only. */
    static final class Printer implements AMSDKLoggerPrinter {
        /**
         * Each event is kept as "module/event", for example "meeting/join".
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void printInfo(String tag, String msg) {
        }

        @Override
        public void printDebug(String tag, String msg) {
            // Debug lines print only with DEBUG; errors below always print; info and warn lines
            // are dropped.
            if (DEBUG) System.out.println("D " + tag + " " + msg);
        }

        @Override
        public void printError(String tag, String msg, Throwable throwable) {
            System.out.println("E " + tag + " " + msg);
        }

        @Override
        public void printWarn(String tag, String msg) {
        }

        @Override
        public void event(String module, String event, String agent, Map<String, String> params) {
            events.add(module + "/" + event);
        }

        @Override
        public boolean defaultEventLog() {
            return false;
        }

        @Override
        public boolean updateSlsInfo(String slsInfo) {
            return false;
        }

        @Override
        public void onMeetingKeyEvent(String progress, boolean isStart, long time, boolean result, String extra) {
        }
    }

    /**
     * One printer per test, passed to every builder config makes, so its events cover every join
     * in the test.
     */
    final Printer printer = new Printer();

    @Rule
    public final TestName testName = new TestName();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the SDK's audio and camera work without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Cameras are added only when the shadow lists none, so a CameraManager that already has
        // cameras is left as it is.
        if (cameras.getCameraIdList().length == 0) {
            for (int facing : new int[]{CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK}) {
                CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
                shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
                // The id is the current count, so the front camera gets "0" and the back one "1".
                shadowOf(cameras).addCamera(String.valueOf(cameras.getCameraIdList().length), camera);
            }
        }
        // The SDK's device manager is process-wide and lists the cameras of the Application it was first made with (a
        // test of another class may have made it with one that has none): dropped, it is made again with these.
        Field devices = AMSDKDeviceManager.class.getDeclaredField("deviceManager");
        // The field is private and static: setAccessible allows the write, and the null target is
        // the one reflection takes for a static field.
        devices.setAccessible(true);
        devices.set(null, null);
        // The user ids match the userId values the tests pass, for example config("alice", "1")
        // for Alice.
        server = new MeetingServer();
        server.addUser("1", "Alice");
        server.addUser("2", "Bob");
        server.addUser("3", "Carol");
        // config and peer read server.getPort(), so they are only used after the server has
        // started here.
        server.start();
        if (DEBUG) System.out.println("=== " + testName.getMethodName());
    }

    @After
    public void tearDown() throws Exception {
        // Leaves only while Alice is still joined; a test that ended the meeting or never joined
        // skips it.
        if (manager != null && manager.getStatus() == AMSDKMeetingStatus.STATUS_JOINED) {
            manager.leaveMeeting();
        }
        for (MeetingPeer peer : peers) {
            peer.close();
        }
        // The server stops last, after the SDK and the peers have disconnected from it.
        server.stop();
    }

    /**
     * Returns the builder, not a config, so a test can change fields before join builds it. The
     * domain is the server's plain port with security transport off, and the token is derived from
     * the uuid, for example "token-alice".
     */
    AMSDKMeetingConfig.Builder config(String memberUuid, String userId) {
        return new AMSDKMeetingConfig.Builder(RuntimeEnvironment.getApplication(), MEETING)
                .setMemberUuid(memberUuid).setUserId(userId).setAppId("app").setMeetingToken("token-" + memberUuid)
                .setMeetingDomain("127.0.0.1:" + server.getPort()).setSecurityTransport(false)
                .setEglBase(new AMSDKEglBase()).setLoggerPrinter(printer);
    }

    MeetingPeer peer(String uuid, String userId) throws Exception {
        // Registered before it is returned, so tearDown closes it even when the test fails later.
        MeetingPeer peer = MeetingPeer.join(server.getPort(), MEETING, uuid, userId);
        peers.add(peer);
        return peer;
    }

    /** Alice joins through the SDK and waits for onMeetingJoined. */
    void join(AMSDKMeetingConfig.Builder builder) {
        // Each join creates a new manager and keeps it in manager, which client and tearDown use.
        manager = AMSDKMeetingManager.create();
        manager.joinMeeting(builder.build(), recorder);
        // The wait also ends on an error, so a failed join returns with recorder.error set and the
        // test can assert on it.
        waitFor(() -> recorder.joined || recorder.error != null);
    }

    /** Alice joins by CLOUD_WSS and is joined. */
    void joinAlice() {
        join(config("alice", "1"));
        // Unlike join, this wait ends only on onMeetingJoined: an error alone does not satisfy it.
        waitFor(() -> recorder.joined);
    }

    AMSDKMeetingClient client(String uuid) {
        // Waits until the SDK knows the member, so the client returned below is not null.
        waitFor(() -> manager.getClient(uuid) != null);
        return manager.getClient(uuid);
    }

    void waitHeard(String what) {
        waitFor(() -> recorder.heard(what));
    }

    List<String> names(List<? extends AMSDKMeetingClient> clients) {
        List<String> names = new ArrayList<>();
        for (AMSDKMeetingClient c : clients) {
            names.add(c.getName());
        }
        // Sorted, so assertions do not depend on the order in which the SDK lists clients.
        Collections.sort(names);
        return names;
    }
}
