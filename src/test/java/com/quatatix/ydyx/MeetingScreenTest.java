/*
 * Each test starts a MeetingServer with users "10" (Alice) and "20" (Bob), grants permissions,
 * declares telephony and resumes JsHost on a plain AppCompatActivity. It then creates Bob's and a
 * spare SDK manager before any screen exists. openScreen has JsHost call joinMeeting, takes the
 * Intent that starts and builds the detail activity from it; joinAlice waits for the joined
 * layout, and joinBob joins Bob through the SDK and records his callbacks in bobHeard. Tests click
 * the screen's views and poll with await until Bob's SDK, the UI or JsHost shows the result. stop
 * leaves both meetings, runs pending main-thread work, stops the server and clears the UI SDK's
 * static session.
 */
package com.quatatix.ydyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.alimeeting.uisdk.R;
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingException;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingJoinConfig;
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager;
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment;
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment;
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity;
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment;
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUIMeetingMoreActionFragment;
import com.alibaba.alimeeting.uisdk.impl.rate.AMUIMeetingDefaultWebActivity;
import com.obravex.meeting.api.host.AMSDKMeetingPermission;
import com.obravex.meeting.api.host.AMSDKMeetingPermissionCallBack;
import com.alibaba.alimeeting.uisdk.keepalive.AMUIMeetingAliveService;
import com.obravex.meeting.MeetingPeer;
import com.obravex.meeting.api.AMSDKActionCallBack;
import com.obravex.meeting.api.AMSDKErrorCode;
import com.obravex.meeting.api.AMSDKFinishCode;
import com.obravex.meeting.api.AMSDKMeetingCallBack;
import com.obravex.meeting.api.AMSDKMeetingConfig;
import com.obravex.meeting.api.AMSDKMeetingManager;
import com.obravex.meeting.api.member.AMSDKClientListEvent;
import com.obravex.meeting.api.member.AMSDKMeetingClient;
import com.obravex.meeting.api.member.AMSDKStatusEvent;
import com.obravex.meeting.api.render.AMSDKEglBase;
import com.obravex.meeting.impl.AMSDKMeetingManagerImpl;
import com.obravex.mediasdk.device.AMRTCMediaDeviceManager;
import com.quatatix.ydyx.example.JsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.meetingserver.MeetingServer;

/**
 * The meeting screen as JS opens it (NativeController.joinMeeting through JsHost), against the meeting server
 * stand-in, with a second member, Bob, joined by the meeting SDK directly. The SDK runs one meeting per process: a
 * join ends the meeting of the manager created just before the latest one, and host notices go to the latest one.
 * So Bob's manager and a spare one are created before Alice's screen creates hers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshProcessApplication.class)
public class MeetingScreenTest {

    private MeetingServer server;
    private JsHost host;
    private ActivityController<AppCompatActivity> reactActivity;
    private Application app;
    private ActivityController<AMUIMeetingDetailActivity> screenController;
    private AMUIMeetingDetailActivity screen;
    /**
     * Holds "joined", "finish <code>" and "error <code>" from Bob's callbacks, which the tests
     * match exactly or by prefix.
     */
    private final List<String> bobHeard = new ArrayList<>();
    /**
     * Created in start, before the spare manager and before Alice's screen makes its own.
     */
    private AMSDKMeetingManager bob;

    @Before
    public void start() throws Exception {
        // start() returns the server, so it is assigned and started in one step; users are added
        // after it starts.
        server = new MeetingServer().start();
        // These user ids match the "10" that openScreen passes and the "20" that joinBob passes.
        server.addUser("10", "Alice");
        server.addUser("20", "Bob");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // A phone: it has an earpiece besides the speaker.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        host = new JsHost(app);
        // setup() drives the activity through create, start and resume, so JsHost is handed an
        // activity in front.
        reactActivity = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.resume(reactActivity.get());
        bob = AMSDKMeetingManager.create();
        // The manager is discarded on purpose: it only sits between Bob's and Alice's, so Alice's
        // join does not end Bob's meeting.
        AMSDKMeetingManager.create();
    }

    @After
    public void stop() throws Exception {
        // Bob leaves first; the screen's manager may be null when a test never got into the
        // meeting.
        bob.leaveMeeting();
        if (AliMeetingUIManager.getCurrentManager() != null) AliMeetingUIManager.getCurrentManager().leaveMeeting();
        // Runs 200 ms of queued main-thread work from both leaves before the server goes away.
        idle(200);
        server.stop();
        // The UI SDK's session outlives a test (a process runs one meeting at a time).
        AMUISessionManager.setCurDetailPresenter(null);
        AMUISessionManager.setCurManager(null);
    }

    private String domain() {
        // The plain port; Bob uses it with security transport off, while the screen joins on the
        // TLS port.
        return "127.0.0.1:" + server.getPort();
    }

    /** JS calls NativeController.joinMeeting; the detail page it starts opens. */
    private AMUIMeetingDetailActivity openScreen() throws Exception {
        // NativeController joins with secureTransport: the domain is the server's TLS port.
        host.call("NativeController", "joinMeeting", "123456", "token-a", "meeting-1", "member-a", "127.0.0.1:" + server.getSecurePort(), "app", "10", true, true);
        // Robolectric records started activities instead of launching them; this takes the one the
        // join started and checks it is the detail page.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(AMUIMeetingDetailActivity.class.getName(), launch.getComponent().getClassName());
        // Building the activity from the launch Intent gives it whatever the join put in that
        // Intent, and setup() takes it to resumed.
        screenController = Robolectric.buildActivity(AMUIMeetingDetailActivity.class, launch).setup();
        screen = screenController.get();
        return screen;
    }

    private void joinAlice() throws Exception {
        openScreen();
        // The screen wires its toolbar once it has shown the joined meeting.
        await("Alice joined", () -> AliMeetingUIManager.INSTANCE.isInMeeting()
                && screen.findViewById(R.id.meetingInitialLayout).getVisibility() == View.GONE);
    }

    private void joinBob() {
        // Bob joins on the plain port with the same meeting id and meeting code "123456" that JS
        // passes for Alice.
        bob.joinMeeting(new AMSDKMeetingConfig.Builder(app, "meeting-1").setMemberUuid("member-b").setUserId("20")
                .setMeetingToken("token-b").setMeetingDomain(domain()).setAppId("app").setMeetingCode("123456")
                .setSecurityTransport(false).setEglBase(new AMSDKEglBase()).build(), new AMSDKMeetingCallBack() {
            @Override public void onMeetingJoined() { bobHeard.add("joined"); }
            @Override public void onMeetingFinish(AMSDKFinishCode code, String reason) { bobHeard.add("finish " + code); }
            @Override public void onError(AMSDKErrorCode code, String reason) { bobHeard.add("error " + code); }
            @Override public void onClientListChange(List<? extends AMSDKMeetingClient> clients, AMSDKClientListEvent event) { }
            @Override public void onClientStatusChange(AMSDKMeetingClient client, AMSDKStatusEvent event) { }
        });
        await("Bob joined", () -> bobHeard.contains("joined"));
    }

    /** Alice's screen with Bob's tile in it. */
    private void joinBoth() throws Exception {
        joinAlice();
        joinBob();
        // Two items in the render grid: one tile for Alice and one for Bob.
        await("two tiles", () -> grid().getAdapter().getItemCount() == 2);
    }

    private RecyclerView grid() {
        return screen.findViewById(R.id.renderList);
    }

    /** What Bob's SDK knows of Alice. */
    private AMSDKMeetingClient aliceSeenByBob() {
        // "member-a" is the member uuid JS passes in openScreen; this is null until Bob's SDK
        // knows her.
        return bob.getClient("member-a");
    }

    private static AMSDKActionCallBack ignore() {
        // Success is ignored; a failure throws AssertionError with the code and message instead of
        // passing unnoticed.
        return new AMSDKActionCallBack() {
            @Override public void onSuccess() { }
            @Override public void onFailed(String errCode, String errorMsg) { throw new AssertionError(errCode + " " + errorMsg); }
        };
    }

    private static void idle(long millis) {
        // Robolectric's main looper is paused: idleFor moves its clock on by the given time and
        // runs every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(String what, BooleanSupplier condition) {
        // The 10 s deadline is wall-clock time, because SDK and network threads run in real time
        // outside the looper.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The failure names the latest toast and the meeting status, so a timeout shows
                // what the screen last reported.
                throw new AssertionError("timed out waiting for " + what + " (toast " + toast() + ", meeting "
                        + (AliMeetingUIManager.getCurrentManager() == null ? "none" : AliMeetingUIManager.getCurrentManager().getStatus()) + ")");
            }
            // Each round runs 20 ms of main-looper time, then sleeps 10 ms of real time so
            // background threads can deliver before the next check.
            idle(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first view under root whose text is the given one. */
    private static View withText(View root, String text) {
        // Depth-first and parent first: a matching TextView is returned before its children are
        // searched. contentEquals compares against the CharSequence, so styled text still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String dialogText(DialogFragment dialog) {
        StringBuilder out = new StringBuilder();
        // Reads every text in the dialog's window, so an assertion can search it and print it
        // whole on failure.
        collect(dialog.getDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // Each text is followed by '|': two views "A" and "B" give "A|B|".
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void joinShowsBothMembersAndMeetingTime() throws Exception {
        joinBoth();
        // The log tag "TAG" must hold the exact join message the app logs.
        assertTrue(ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.equals("加入会议")));
        // The first service started is the keep-alive service, so joining also started it.
        assertEquals(AMUIMeetingAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Bob加入了会议"));
        TextView time = screen.findViewById(R.id.txtMeetingDuration);
        // The pattern accepts 00:00:01 to 00:00:09: the timer has ticked at least once and shows
        // under ten seconds.
        await("the meeting time", () -> time.getText().toString().matches("00:00:0[1-9]"));
        assertEquals(View.GONE, screen.findViewById(R.id.meetingInitialLayout).getVisibility());
    }

    @Test
    public void missingDetailConfigFails() {
        try {
            // The config has a user id and meeting code but no meeting detail config, and the UI
            // SDK rejects it.
            AliMeetingUIManager.joinMeeting(app, new AMUIMeetingJoinConfig.Builder().setUserId("10").setMeetingCode("123456").builder());
            // Reached only when joinMeeting returned without throwing.
            throw new AssertionError("joined without a detail config");
        } catch (AMUIMeetingException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("setMeetingDetailConfig"));
        }
    }

    @Test
    public void lockedMeetingShowsItsDialog() throws Exception {
        // Bob joins and locks the meeting before Alice's screen opens, so her join meets a locked
        // meeting.
        joinBob();
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals.
        boolean[] locked = new boolean[1];
        bob.getHostManager().lockMeeting(new AMSDKActionCallBack() {
            @Override public void onSuccess() { locked[0] = true; }
            @Override public void onFailed(String errCode, String errorMsg) { throw new AssertionError(errCode); }
        });
        await("locked", () -> locked[0]);
        openScreen();
        AMUIAlertDialogFragment[] dialog = new AMUIAlertDialogFragment[1];
        await("the error dialog", () -> (dialog[0] = find(AMUIAlertDialogFragment.class)) != null);
        assertTrue(dialogText(dialog[0]), dialogText(dialog[0]).contains("提示"));
        // The dialog is up and the UI SDK never entered the meeting.
        assertFalse(AliMeetingUIManager.INSTANCE.isInMeeting());
    }

    @Test
    public void fullMeetingShowsItsDialog() throws Exception {
        // A capacity of one member: Bob takes the only place, so Alice's join is refused.
        server.capacity = 1;
        joinBob();
        openScreen();
        AMUIAlertDialogFragment[] dialog = new AMUIAlertDialogFragment[1];
        await("the full-room dialog", () -> (dialog[0] = find(AMUIAlertDialogFragment.class)) != null);
        assertTrue(dialogText(dialog[0]), dialogText(dialog[0]).contains("会议人数已满，无法入会"));
    }

    @Test
    public void navigationBarMutesOwnMicAndCameraAndOpensMoreActions() throws Exception {
        joinBoth();
        View audio = screen.findViewById(R.id.navBarAudio);
        View camera = screen.findViewById(R.id.navBarCamera);
        // Both start on as Bob sees them, so each click below is checked from the far side.
        assertTrue(aliceSeenByBob().isAudioOn() && aliceSeenByBob().isVideoOn());
        audio.performClick();
        // Each click toggles, and each wait needs both Bob's view of Alice and the button's
        // selected state, which is selected while the device is on.
        await("Bob sees Alice muted", () -> !aliceSeenByBob().isAudioOn() && !audio.isSelected());
        audio.performClick();
        await("Bob sees Alice unmuted", () -> aliceSeenByBob().isAudioOn() && audio.isSelected());
        camera.performClick();
        await("Bob sees Alice's camera off", () -> !aliceSeenByBob().isVideoOn() && !camera.isSelected());
        camera.performClick();
        await("Bob sees Alice's camera on", () -> aliceSeenByBob().isVideoOn() && camera.isSelected());
        screen.findViewById(R.id.navBarMore).performClick();
        idle(100);
        // The more-actions sheet is on screen as a dialog.
        assertNotNull(find(AMUIMeetingMoreActionFragment.class));
    }

    private View moreActions() {
        screen.findViewById(R.id.navBarMore).performClick();
        idle(100);
        AMUIMeetingMoreActionFragment more = find(AMUIMeetingMoreActionFragment.class);
        assertNotNull(more);
        // The sheet's decor view, so a test can find its rows by id.
        return more.getDialog().getWindow().getDecorView();
    }

    private void confirm() {
        AMUIConfirmDialogFragment[] dialog = new AMUIConfirmDialogFragment[1];
        await("a confirm dialog", () -> (dialog[0] = find(AMUIConfirmDialogFragment.class)) != null);
        // Clicks the dialog's confirm button found by its label, then runs the main-thread work
        // that follows.
        withText(dialog[0].getDialog().getWindow().getDecorView(), "确定").performClick();
        idle(50);
    }

    /** The meeting permission as the server last broadcast it. */
    private AMSDKMeetingPermission meetingPermission() {
        AMSDKMeetingPermission[] got = new AMSDKMeetingPermission[1];
        // Asks the screen's current manager; a failure throws instead of leaving the wait to time
        // out.
        AliMeetingUIManager.getCurrentManager().getHostManager().getMeetingPermission(new AMSDKMeetingPermissionCallBack() {
            @Override public void onSuccess(AMSDKMeetingPermission permission) { got[0] = permission; }
            @Override public void onFailed(String code, String errMsg) { throw new AssertionError(code + " " + errMsg); }
        });
        await("the meeting permission", () -> got[0] != null);
        return got[0];
    }

    @Test
    public void moreActionsAsHost() throws Exception {
        joinBoth();
        View sheet = moreActions();
        sheet.findViewById(R.id.actionMuteAll).performClick();
        confirm();
        // Mute-all from the host's sheet reaches Bob's own publisher client.
        await("Bob muted by the host", () -> !bob.getPublisherClient().isAudioOn());

        sheet.findViewById(R.id.actionChangLockStatus).performClick();
        TextView lock = sheet.findViewById(R.id.txtChangeLockStatus);
        // Locking needs both the manager's flag and the row's label to change to the text shown
        // while locked.
        await("locked", () -> AliMeetingUIManager.getCurrentManager().isMeetingLocked() && "解锁会议".contentEquals(lock.getText()));
        sheet.findViewById(R.id.actionChangLockStatus).performClick();
        await("unlocked", () -> !AliMeetingUIManager.getCurrentManager().isMeetingLocked());

        // Chat starts permitted, so the switch should begin checked.
        assertTrue(meetingPermission().getChat());
        android.widget.CompoundButton chat = sheet.findViewById(R.id.configEnableChat).findViewById(R.id.configSwitch);
        // Waits until the sheet has set its switches from the permission, so the click below turns
        // chat off rather than on.
        await("the permission switches set", chat::isChecked);
        chat.performClick();
        await("chat not permitted", () -> !meetingPermission().getChat());

    }

    @Test
    public void configRowTurnsBeautifyOffAndSavesTraffic() throws Exception {
        // With the server's beautify flag set, the beautify switch starts enabled and checked and
        // the beautifier runs.
        server.beautify = true;
        joinBoth();
        AMSDKMeetingManager alice = AliMeetingUIManager.getCurrentManager();
        AMSDKMeetingClient bobSeen = alice.getClient("member-b");
        // Bob's video must be decoded first, so the final check that decoding stopped has
        // something to stop.
        await("Bob's video decoded", bobSeen::streamDecoding);
        View sheet = moreActions();
        RecyclerView rows = sheet.findViewById(R.id.actionItems);
        // The config rows are at the end of the list, and the RecyclerView only has views for rows
        // it has laid out, so it is scrolled there first.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        idle(100);
        android.widget.CompoundButton beautify = sheet.findViewById(R.id.configBeautify).findViewById(R.id.configSwitch);
        assertTrue(beautify.isEnabled() && beautify.isChecked() && alice.isBeautifierOpened());
        beautify.performClick();
        // Checked with no wait: turning the switch off closes the beautifier before performClick
        // returns.
        assertFalse(alice.isBeautifierOpened());
        sheet.findViewById(R.id.configSaveTraffic).findViewById(R.id.configSwitch).performClick();
        // Save-traffic makes Alice's SDK stop decoding Bob's video.
        await("Bob's video no longer decoded", () -> !bobSeen.streamDecoding());
    }

    @Test
    public void otherMembersJoinMuteAndLeaveShow() throws Exception {
        joinBoth();
        assertTrue(ShadowToast.showedToast("Bob加入了会议"));
        // Bob mutes himself; Alice's SDK must report him muted.
        bob.getPublisherClient().muteAudio(true, ignore());
        await("Bob's tile shows him muted", () -> {
            AMSDKMeetingClient b = AliMeetingUIManager.getCurrentManager().getClient("member-b");
            return b != null && !b.isAudioOn();
        });
        // Bob's leave shows a leave toast and removes his tile, leaving Alice's alone.
        bob.leaveMeeting();
        await("Bob's leave toast", () -> ShadowToast.showedToast("Bob离开了会议"));
        await("one tile", () -> grid().getAdapter().getItemCount() == 1);
    }

    @Test
    public void cameraFollowsTheAppToTheBackgroundAndBack() throws Exception {
        joinAlice();
        // A peer as user "20" with uuid "member-p", which awaits the events about Alice below.
        MeetingPeer peer = MeetingPeer.join(server.getPort(), "meeting-1", "member-p", "20");
        // React Native's activity stops behind the meeting screen: the app is still in front.
        reactActivity.pause().stop();
        idle(300);
        // With only React Native's activity stopped, Alice's camera is still on.
        assertTrue(AliMeetingUIManager.getCurrentManager().getPublisherClient().isVideoOn());
        // Home: the meeting screen stops and nothing of the app is in front.
        screenController.pause().stop();
        idle(300); // the app state follows a stop 100 ms later
        // Going home must send the peer event 8 about Alice; restarting and resuming the screen
        // must send event 9.
        peer.awaitEvent(8, "member-a");
        screenController.restart().resume();
        peer.awaitEvent(9, "member-a");
        peer.close();
    }

    private void hangUp(String item) {
        // Opens the leave dialog from the hang-up button and clicks the item with the given label.
        screen.findViewById(R.id.navBarHangUp).performClick();
        idle(100);
        AMUILeaveMeetingFragment leave = find(AMUILeaveMeetingFragment.class);
        assertNotNull(leave);
        withText(leave.getDialog().getWindow().getDecorView(), item).performClick();
    }

    @Test
    public void leaveThroughTheLeaveDialog() throws Exception {
        joinBoth();
        hangUp("离开会议");
        // The screen finishes right after the click.
        assertTrue(screen.isFinishing());
        // JsHost got a leaveMeeting event, so JS learned the meeting is over.
        await("JS told", () -> !host.events("leaveMeeting").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.equals("会议结束")));
        await("Bob sees Alice leave", () -> aliceSeenByBob() == null || !aliceSeenByBob().isOnline());
        // Alice leaving does not end Bob's meeting: no "finish" entry reaches him.
        assertFalse(bobHeard.stream().anyMatch(h -> h.startsWith("finish")));
    }

    @Test
    public void hostFinishesThroughTheLeaveDialog() throws Exception {
        joinBoth();
        // Ending the meeting ends it for Bob too, with MEETING_CANCELLED.
        hangUp("结束会议");
        assertTrue(screen.isFinishing());
        await("JS told", () -> !host.events("leaveMeeting").isEmpty());
        await("Bob's meeting ended", () -> bobHeard.contains("finish MEETING_CANCELLED"));
    }

    @Test
    public void removedByTheHostEndsTheScreenWithItsNotice() throws Exception {
        // Bob joins before Alice; then he hangs up her client from his own SDK.
        joinBob();
        joinAlice();
        await("Bob sees Alice", () -> aliceSeenByBob() != null && aliceSeenByBob().isOnline());
        aliceSeenByBob().hangup(ignore());
        AMUIAlertDialogFragment[] dialog = new AMUIAlertDialogFragment[1];
        await("the notice", () -> (dialog[0] = find(AMUIAlertDialogFragment.class)) != null);
        // Closing the removal notice finishes the screen and tells JS.
        withText(dialog[0].getDialog().getWindow().getDecorView(), "确定").performClick();
        idle(50);
        assertTrue(screen.isFinishing());
        await("JS told", () -> !host.events("leaveMeeting").isEmpty());
    }

    @Test
    public void inviteRunsTheAppsActionFirst() throws Exception {
        joinAlice();
        screen.findViewById(R.id.navBarInvite).performClick();
        // NativeController's onInviteAction opens WeChat (its join config has no meeting detail for the invite sheet).
        Intent wechat = shadowOf(app).getNextStartedActivity();
        // The invite button first runs the app's own invite action, which starts the chat app's
        // launcher activity with this class name.
        assertEquals("com.tencent.mm.ui.LauncherUI", wechat.getComponent().getClassName());
    }

    private static int icon(ImageView view) {
        // The resource id the drawable was created from, so the icon can be compared with
        // R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void toolbarTurnsTheSpeakerOffAndOn() throws Exception {
        joinAlice();
        ImageView speaker = screen.findViewById(R.id.icAudioOutputStatus);
        // The speaker starts on; the telephony feature set in start gives the device an earpiece
        // to switch to.
        assertEquals(R.drawable.ic_cloud_meeting_speaker_status_on, icon(speaker));
        speaker.performClick();
        // Each click toggles the output and shows a toast with the matching string, so both the
        // icon and the toast are awaited.
        await("the earpiece", () -> icon(speaker) == R.drawable.ic_cloud_meeting_speaker_status_mute
                && app.getString(R.string.cloud_meeting_switch_to_receiver).equals(toast()));
        speaker.performClick();
        await("the speaker", () -> icon(speaker) == R.drawable.ic_cloud_meeting_speaker_status_on
                && app.getString(R.string.cloud_meeting_switch_to_speaker).equals(toast()));
    }

    @Test
    public void toolbarSwitchesTheCamera() throws Exception {
        // LENS_FACING_FRONT is 0 and LENS_FACING_BACK is 1, so the cameras get ids "cam0" and
        // "cam1", added before the join so the SDK lists both.
        for (int lens : new int[]{CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK}) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, lens);
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("cam" + lens, camera);
        }
        joinAlice();
        AMSDKMeetingManagerImpl alice = (AMSDKMeetingManagerImpl) AliMeetingUIManager.getCurrentManager();
        // Alice starts on the front camera; one click on the switch moves her to the back one.
        assertFalse(AMRTCMediaDeviceManager.isBackCamera(app, alice.getCurrentInputCameraIndex()));
        screen.findViewById(R.id.icCameraSwitch).performClick();
        await("the back camera", () -> AMRTCMediaDeviceManager.isBackCamera(app, alice.getCurrentInputCameraIndex()));
    }

    private <T extends Fragment> T find(Class<T> type) {
        // Null before openScreen has made a screen.
        if (screen == null) return null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Only a fragment whose dialog exists counts, so a dialog not yet shown is not
            // returned.
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null) return type.cast(f);
        }
        return null;
    }
}
