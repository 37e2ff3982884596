/*
 * Tests the meeting's floating windows, keep-alive notification, screen share and feedback/rate
 * web pages under Robolectric, each against a fresh local MeetingServer. Each test starts the
 * server with Alice and Bob, grants microphone and camera, and takes a new meeting id. It then
 * joins Alice through AliMeetingUIManager and builds the detail activity from the launch intent
 * that Robolectric recorded. Services and later activities are built by hand from the intents the
 * shadow application records, because nothing launches them on its own. Waiting is polling (await)
 * that advances the main looper. stop() leaves the meeting, lets its callbacks run, destroys the
 * screen and closes Bob and the server, and tests run in name order.
 */
package com.alibaba.alimeeting.uisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.alimeeting.uisdk.api.AMUIErrorCode;
import com.alibaba.alimeeting.uisdk.api.AMUIFinishCode;
import com.alibaba.alimeeting.uisdk.api.AMUILoggerLevel;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingCallBack;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingDetail;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingDetailConfig;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingJoinConfig;
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager;
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager;
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity;
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailPresenter;
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIFloatingWindowManager;
import com.alibaba.alimeeting.uisdk.detail.plugins.floating.AMUIVideoFloatingLayout;
import com.alibaba.alimeeting.uisdk.detail.plugins.screenshare.AMUIScreenShareActionPlugin;
import com.alibaba.alimeeting.uisdk.detail.plugins.screenshare.AMUIScreenShareService;
import com.alibaba.alimeeting.uisdk.detail.widget.AMUINavigationBarManager;
import com.alibaba.alimeeting.uisdk.impl.rate.AMUIMeetingDefaultWebActivity;
import com.alibaba.alimeeting.uisdk.keepalive.AMUIMeetingAliveService;
import com.alibaba.alimeeting.uisdk.keepalive.AMUINotificationActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obravex.meeting.MeetingPeer;
import com.quatatix.ydyx.FreshProcessApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import stubs.meetingserver.MeetingServer;

/**
 * The meeting's floating windows, keep-alive notification and screen share, with Alice in a meeting joined as
 * NativeController joins it, against the meeting server stand-in; and the web page the feedback and rate actions open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshProcessApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MeetingFloatingTest {

    /**
     * Static because JUnit builds a new instance for each test; the counter keeps meeting ids
     * apart across tests, so the third test to run uses "meeting-3".
     */
    private static int meetingCount;
    private MeetingServer server;
    private Application app;
    private String meetingUuid;
    /**
     * Set only by the join callback and read inside joinAsAlice's await, so a failed join fails at
     * once with its code and message instead of after the timeout.
     */
    private String joinError;
    /**
     * Null until joinAsAlice builds the detail activity; stop() destroys it only when set.
     */
    private ActivityController<AMUIMeetingDetailActivity> screen;
    /**
     * Only the screen-share tests connect Bob as a second member; stop() closes him only when set.
     */
    private MeetingPeer bob;

    @Before
    public void start() throws Exception {
        // start() returns the server itself, so it is started before the users are added and
        // before any join reads its port.
        server = new MeetingServer().start();
        server.addUser("10", "Alice");
        server.addUser("20", "Bob");
        app = RuntimeEnvironment.getApplication();
        // The join config below opens camera and audio by default, so both permissions are granted
        // before any test joins.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Pre-increment: the first test of the run gets "meeting-1".
        meetingUuid = "meeting-" + (++meetingCount);
    }

    @After
    public void stop() throws Exception {
        // Removes whatever floating window the test left, so the next test's floatingViews() does
        // not start with it.
        AMUIFloatingWindowManager.INSTANCE.hideFloating();
        // The current presenter belongs to this test's join; it is null when no meeting is active.
        AMUIMeetingDetailPresenter presenter = AMUISessionManager.getCurDetailPresenter();
        if (presenter != null) {
            // The meeting ends within this test, so its end reaches no later test's screen.
            presenter.leaveMeeting();
            // Polls until the presenter reports it has left; presenter is effectively final, so
            // the lambda can use it.
            await("left", () -> !presenter.isMeetingJoined());
            // Because await idles before it checks, each of these ten rounds with an always-true
            // condition still runs 20 ms of looper time and a 10 ms sleep, letting trailing leave
            // callbacks run before the screen is destroyed.
            for (int i = 0; i < 10; i++) await("settled", () -> true);
        }
        // Destroyed only after the leave has settled, in the lifecycle order pause, stop, destroy.
        if (screen != null) screen.pause().stop().destroy(); // no longer the UI SDK's top activity
        // Bob is closed before the server stops, so his connection ends while the server still
        // answers.
        if (bob != null) bob.close();
        server.stop();
    }

    /** Alice joins as NativeController.joinMeeting has the UI SDK join (its join config, the app's name and icon). */
    private AMUIMeetingDetailActivity joinAsAlice() {
        // Same join with no extra settings.
        return joinAsAlice(b -> {});
    }

    /**
     * more runs after the defaults, so a test can override any of them, for example the logger
     * level, feedback URL or meeting detail.
     */
    private AMUIMeetingDetailActivity joinAsAlice(Consumer<AMUIMeetingJoinConfig.Builder> more) {
        AMUIMeetingJoinConfig.Builder config = new AMUIMeetingJoinConfig.Builder()
                .setUserId("10")
                .setSecurityTransport(false)
                .setOpenCameraDefault(true)
                .setMuteAudioDefault(false)
                .setOpenSpeakerDefault(true)
                .setMeetingCode("123456")
                .setMeetingDetailConfig(new AMUIMeetingDetailConfig("app", "token-a", "127.0.0.1:" + server.getPort(),
                        "123456", meetingUuid, "member-a", ""))
                .setAppResName(com.quatatix.ydyx.R.string.app_name)
                .setAppNotifyIconRes(com.quatatix.ydyx.R.drawable.ic_logo)
                .setMeetingCallBack(new AMUIMeetingCallBack() {
                    @Override public void onMeetingJoined() {}
                    // Records the failure for the await below to throw.
                    @Override public void onJoinMeetingError(AMUIErrorCode code, String msg) { joinError = code + " " + msg; }
                    @Override public void onMeetingFinished(AMUIFinishCode code, String msg) {}
                });
        more.accept(config);
        // builder() produces the finished config; joinMeeting only records an activity start on
        // the shadow application, so the next lines find that intent and build the activity from
        // it.
        AliMeetingUIManager.joinMeeting(app, config.builder());
        Intent launch = nextActivity(AMUIMeetingDetailActivity.class);
        // setup() takes the activity through create, start and resume, as a real launch would.
        screen = Robolectric.buildActivity(AMUIMeetingDetailActivity.class, launch).setup();
        AMUIMeetingDetailActivity detail = screen.get();
        // The join counts as done only when the presenter is joined and the initial layout is
        // gone, that is, once the screen shows the meeting.
        await("Alice joined", () -> {
            if (joinError != null) throw new AssertionError(joinError);
            return AMUISessionManager.getCurDetailPresenter().isMeetingJoined()
                    && detail.findViewById(R.id.meetingInitialLayout).getVisibility() == View.GONE;
        });
        return detail;
    }

    /**
     * Polls with a 10 s wall-clock deadline. Each round advances the main looper by 20 ms of
     * virtual time, so posted UI work runs, then sleeps 10 ms of real time for background threads
     * talking to the server. The do-while runs the looper at least once, even when the condition
     * already holds.
     */
    private static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (!condition.getAsBoolean());
    }

    /**
     * Drains the application's queue of started activities and returns the first intent for type;
     * intents before it are dropped. It throws when the queue empties with no match.
     */
    private Intent nextActivity(Class<? extends Activity> type) {
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** Waits for the next START or STOP command sent to the service. */
    private Intent nextService(Class<?> type, String action) {
        // One-element array so the lambda can hand the matched intent back out.
        Intent[] found = new Intent[1];
        await(type.getSimpleName() + " started", () -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                // The assignment inside the comparison stores the intent and yields true. endsWith
                // lets any action ending in ".START" or ".STOP" match, and non-matching intents
                // are drained and lost.
                if (i.getComponent().getClassName().equals(type.getName()) && i.getAction().endsWith(action)) return (found[0] = i) != null;
            }
            return false;
        });
        return found[0];
    }

    private List<View> floatingViews() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Lists the views added to the window manager; tests take the last one as the newest
        // floating window.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and meta state is 0; the event is dispatched
        // straight to the view, so no window input routing takes part.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void floatingWindowShowsSpeakerDragsSnapsAndReturns() throws Exception {
        // The join sets the logger level to ERROR; the error log about the overlay failure is then
        // read from ShadowLog under the FloatingWindow tag.
        AMUIMeetingDetailActivity detail = joinAsAlice(b -> b.setLoggerLevel(AMUILoggerLevel.ERROR, null));

        // Without the overlay permission: the request, then the system's overlay settings page. Where no page takes
        // it, the failure is logged as an error with its cause.
        ShadowSettings.setCanDrawOverlays(false);
        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, so the launch of the overlay settings page fails and is logged; the
        // checks go off again before the second try, so that launch is recorded instead.
        shadowOf(app).checkActivities(true);
        askToFloat(detail);
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("FloatingWindow");
        // The newest FloatingWindow log entry is the failure from this attempt.
        ShadowLog.LogItem failed = logged.get(logged.size() - 1);
        assertEquals(Log.ERROR, failed.type);
        assertTrue(failed.throwable instanceof ActivityNotFoundException);
        shadowOf(app).checkActivities(false);
        askToFloat(detail);
        // The settings page is started for a result, so it is read from the activity's shadow, not
        // the application's.
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());

        // Granted there, back in the meeting: the window shows and the meeting screen closes.
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming models the return from the settings page; with overlays now
        // allowed, the window is shown and the meeting screen finishes.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        // The last view added is the new floating window.
        AMUIVideoFloatingLayout floating = (AMUIVideoFloatingLayout) floatingViews().get(floatingViews().size() - 1);
        assertEquals("Alice", ((TextView) floating.findViewById(R.id.floatingClientName)).getText().toString());

        // Dragged towards the left it snaps to the left edge; towards the right, to the right edge.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floating.getLayoutParams();
        // The window starts at a positive x; the test asserts it and then uses that value as the
        // right edge to snap to.
        int rightX = params.x;
        assertTrue(rightX > 0);
        touch(floating, MotionEvent.ACTION_DOWN, 50, 50);
        // The drag moves by 20 - rightX horizontally, leaving the window 20 px right of the left
        // edge. If rightX were 600, the move goes to x = -530, a delta of -580, so params.x goes
        // from 600 to 20 and then snaps to 0.
        touch(floating, MotionEvent.ACTION_MOVE, 50 - rightX + 20, 90);
        touch(floating, MotionEvent.ACTION_UP, 50 - rightX + 20, 90);
        assertEquals(0, params.x);
        touch(floating, MotionEvent.ACTION_DOWN, 50, 50);
        // With no MOVE, the UP alone carries a drag of rightX - 20, from 0 to rightX - 20, which
        // snaps back to rightX.
        touch(floating, MotionEvent.ACTION_UP, 50 + rightX - 20, 50);
        assertEquals(rightX, params.x);

        // A tap returns to the meeting and closes the window.
        touch(floating, MotionEvent.ACTION_DOWN, 50, 50);
        // A 2 px by 1 px movement between down and up counts as a tap, not a drag.
        touch(floating, MotionEvent.ACTION_UP, 52, 51);
        // The tap starts the meeting screen again.
        assertNotNull(nextActivity(AMUIMeetingDetailActivity.class));
        assertFalse(floatingViews().contains(floating));
    }

    /**
     * Taps the float button, confirms the floating_alert dialog, then gives 200 ms of virtual time
     * to whatever the confirmation starts.
     */
    private static void askToFloat(AMUIMeetingDetailActivity detail) {
        detail.findViewById(R.id.btnStartFloating).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment alert = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("floating_alert");
        ((androidx.appcompat.app.AlertDialog) alert.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void keepAliveNotificationReturnsToMeetingAndStopsWithIt() throws Exception {
        // The join starts the keep-alive service; Robolectric only records its START intent, so
        // the test builds the service from it, with start id 1.
        joinAsAlice();
        ServiceController<AMUIMeetingAliveService> alive =
                Robolectric.buildService(AMUIMeetingAliveService.class, nextService(AMUIMeetingAliveService.class, ".START"))
                        .create().startCommand(0, 1);
        // The notification's icon and text come from the join config's setAppNotifyIconRes and
        // setAppResName.
        Notification notification = shadowOf(alive.get()).getLastForegroundNotification();
        assertEquals(com.quatatix.ydyx.R.drawable.ic_logo, notification.getSmallIcon().getResId());
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains(app.getString(com.quatatix.ydyx.R.string.app_name)));

        // Sending the content intent records the start of AMUINotificationActivity; setting that
        // activity up is what starts the meeting screen again.
        notification.contentIntent.send();
        Robolectric.buildActivity(AMUINotificationActivity.class, nextActivity(AMUINotificationActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(nextActivity(AMUIMeetingDetailActivity.class));

        AMUISessionManager.getCurDetailPresenter().leaveMeeting();
        // Leaving sends a STOP command; delivering it to the same service with start id 2 must
        // make the service stop itself.
        alive.withIntent(nextService(AMUIMeetingAliveService.class, ".STOP")).startCommand(0, 2);
        assertTrue(shadowOf(alive.get()).isStoppedBySelf());
    }

    /** Alice picks an item of the leave dialog (0: leave, 1: finish the meeting, as host). */
    private static void leaveDialog(AMUIMeetingDetailActivity detail, int item) {
        // Hang-up opens leave_fragment; the item index picks a row of its menu container, and the
        // click goes to the row's title view.
        detail.findViewById(R.id.navBarHangUp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View leave = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("leave_fragment")).getView();
        ((ViewGroup) leave.findViewById(R.id.menuContainer)).getChildAt(item).findViewById(R.id.itemTitle).performClick();
    }

    /** Alice taps the screen-share plugin: its service (built on the first tap) gets the start command. */
    private ServiceController<AMUIScreenShareService> tapShare(AMUIMeetingDetailActivity detail, ServiceController<AMUIScreenShareService> service) {
        // The plugin comes from the navigation bar manager's shared instance and is clicked with
        // the detail activity and its navBarMore view.
        AMUINavigationBarManager.Companion.instance().getPlugin(AMUIScreenShareActionPlugin.PLUGIN_ID)
                .onClicked(detail, detail.findViewById(R.id.navBarMore));
        Intent start = nextService(AMUIScreenShareService.class, ".START");
        // The first tap builds and creates the service with start id 1; a later tap delivers its
        // new START intent to the same controller with start id 2.
        return service != null ? service.withIntent(start).startCommand(0, 2)
                : Robolectric.buildService(AMUIScreenShareService.class, start).create().startCommand(0, 1);
    }

    /**
     * Alice consents to the MediaProjection capture (through DefCallBackProxy); the share bar shows. The consent is the
     * activity started for a result: the meeting screen's own launch is listed too, and for a non-host the consent only
     * follows the server's permission answer.
     */
    private void consentToCapture(AMUIMeetingDetailActivity detail) {
        // The array carries the found request out of the lambda. Each poll consumes an entry, and
        // a requestCode below zero marks the meeting screen's own plain launch, so that entry is
        // passed over.
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        await("consent asked", () -> (consent[0] = shadowOf(detail).getNextStartedActivityForResult()) != null && consent[0].requestCode >= 0);
        // Delivers RESULT_OK for the consent request, with a plain Intent as its data.
        shadowOf(detail).receiveResult(consent[0].intent, Activity.RESULT_OK, new Intent("projection"));
        await("share bar", () -> detail.findViewById(R.id.localScreenShareLayout).getVisibility() == View.VISIBLE);
    }

    /** The frame that announces Alice's screen stream to Bob (streamsAdded / streamsRemoved). */
    private static Predicate<JSONObject> screenStream(String type) {
        // String.valueOf turns a missing "stream" into "null", which fails the prefix check
        // instead of throwing.
        return f -> type.equals(f.getString("type")) && String.valueOf(f.getString("stream")).startsWith("screen_");
    }

    @Test
    public void screenShareIsPublishedFloatsAndStops() throws Exception {
        // Alice joins an empty meeting and so hosts; Bob joins after her.
        AMUIMeetingDetailActivity detail = joinAsAlice();
        bob = MeetingPeer.join(server.getPort(), meetingUuid, "member-b", "20");
        // Floating is allowed from the start, so the float button below shows a window without
        // asking.
        ShadowSettings.setCanDrawOverlays(true);

        // Alice hosts, so she needs no one's permission.
        ServiceController<AMUIScreenShareService> share = tapShare(detail, null);
        consentToCapture(detail);
        assertTrue(AMUISessionManager.getCurDetailPresenter().isSharingScreen());
        // The first stream of Bob's streamsAdded frame must be a screen stream displayed under
        // Alice's name.
        JSONObject shared = bob.awaitMedia(screenStream("streamsAdded")).getJSONArray("streams").getJSONObject(0);
        assertEquals("screen Alice", shared.getString("mtype") + " " + shared.getString("display"));

        // While sharing, the float button shows the screen-share floating layout, not the video
        // one.
        detail.findViewById(R.id.btnStartFloating).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View floating = floatingViews().get(floatingViews().size() - 1);
        assertTrue(floating instanceof AMUIScreenShareActionPlugin.AMUIScreenShareFloatingLayout);

        detail.findViewById(R.id.actionStopScreenShare).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, detail.findViewById(R.id.localScreenShareLayout).getVisibility());
        // The stop button sends STOP to the service; start id 2, since the share was started once.
        share.withIntent(nextService(AMUIScreenShareService.class, ".STOP")).startCommand(0, 2);
        assertTrue(shadowOf(share.get()).isStoppedBySelf());
        assertFalse(AMUISessionManager.getCurDetailPresenter().isSharingScreen());
        // Bob must also get the matching streamsRemoved frame.
        bob.awaitMedia(screenStream("streamsRemoved"));
    }

    @Test
    public void screenShareWithoutPermissionAsksTheHostAndStopsWhenRemoved() throws Exception {
        // Bob asks for the meeting first, so he hosts; he turns screen sharing off for the meeting.
        bob = MeetingPeer.join(server.getPort(), meetingUuid, "member-b", "20");
        // Bob joined first, so he hosts; he turns shareScreen off for the meeting before Alice
        // joins.
        bob.request("meeting_control", "appointmentprivilegeupdate", "privilege", JSON.parseObject("{\"shareScreen\":false}"));
        AMUIMeetingDetailActivity detail = joinAsAlice();
        ShadowSettings.setCanDrawOverlays(true);

        // Alice's tap still starts the service; without the permission, a dialog tagged
        // unmute_confirm offers to ask the host.
        ServiceController<AMUIScreenShareService> share = tapShare(detail, null);
        DialogFragment[] ask = new DialogFragment[1];
        await("asked to apply", () -> (ask[0] = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("unmute_confirm")) != null);
        ((androidx.appcompat.app.AlertDialog) ask[0].getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Bob, as host, gets the application naming the ShareScreen permission and Alice's member
        // id.
        JSONObject apply = bob.await(m -> "permissionapplymasternotify".equals(m.getString("messageType"))).getJSONObject("body");
        assertEquals("ShareScreen member-a", apply.getString("permission") + " " + apply.getString("memberUUID"));

        // Granted, Alice shares; Bob then removes her from the meeting, which ends her share's service.
        bob.request("meeting_control", "memberprivilegeupdate", "memberUUID", "member-a", "privilege", JSON.parseObject("{\"shareScreen\":true}"));
        tapShare(detail, share);
        consentToCapture(detail);
        // Bob removes Alice from the meeting, which must send STOP (start id 3) and stop the
        // service.
        bob.request("meeting_control", "hangup", "memberUuid", "member-a");
        share.withIntent(nextService(AMUIScreenShareService.class, ".STOP")).startCommand(0, 3);
        assertTrue(shadowOf(share.get()).isStoppedBySelf());
    }

    @Test
    public void screenShareRunningWhenTheHostFinishesIsStopped() throws Exception {
        AMUIMeetingDetailActivity detail = joinAsAlice();
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<AMUIScreenShareService> share = tapShare(detail, null);
        consentToCapture(detail);

        // Item 1 of the leave dialog finishes the meeting, which Alice may do as host; the running
        // share must then be stopped.
        leaveDialog(detail, 1);
        share.withIntent(nextService(AMUIScreenShareService.class, ".STOP")).startCommand(0, 2);
        assertTrue(shadowOf(share.get()).isStoppedBySelf());
    }

    /** Opens the web page the intent starts and returns the URL its WebView loaded. */
    private static String loadedUrl(Intent page) {
        // Builds the web activity from the intent, reads the URL its WebView last loaded, then
        // destroys the activity so it does not outlive the check.
        ActivityController<AMUIMeetingDefaultWebActivity> web = Robolectric.buildActivity(AMUIMeetingDefaultWebActivity.class, page).setup();
        String url = shadowOf((WebView) web.get().findViewById(R.id.rateWebView)).getLastLoadedUrl();
        web.pause().stop().destroy();
        return url;
    }

    @Test
    public void feedbackAndRateOpenTheirWebPages() throws Exception {
        AMUIMeetingDetail meeting = new AMUIMeetingDetail();
        // The rate link already has a query, so the appended parameters below join with "&".
        meeting.rateLink = "http://127.0.0.1/rate?m=1";
        AMUIMeetingDetailActivity detail = joinAsAlice(b -> b.feedBackUrl("http://127.0.0.1/feedback").setMeetingDetail(meeting));

        // The more-actions sheet's feedback button opens the join config's feedback URL.
        configRow(detail).findViewById(R.id.btnFeedBack).performClick();
        assertEquals("http://127.0.0.1/feedback", loadedUrl(nextActivity(AMUIMeetingDefaultWebActivity.class)));

        // Leaving through the leave dialog opens the meeting detail's rate link, naming the meeting and member.
        leaveDialog(detail, 0);
        // The rate URL is the meeting detail's link plus meetingUuid and memberUuid parameters,
        // for example "...?m=1&meetingUuid=meeting-5&memberUuid=member-a".
        assertEquals("http://127.0.0.1/rate?m=1&meetingUuid=" + meetingUuid + "&memberUuid=member-a",
                loadedUrl(nextActivity(AMUIMeetingDefaultWebActivity.class)));
    }

    /** The more-actions sheet, scrolled to its config row. */
    private static View configRow(AMUIMeetingDetailActivity detail) {
        // Opens the more-actions sheet, then scrolls its RecyclerView to the last position so that
        // row is laid out and its views can be found.
        detail.findViewById(R.id.navBarMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is searched through its dialog window's decor view.
        View sheet = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("more_action")).getDialog().getWindow().getDecorView();
        RecyclerView rows = sheet.findViewById(R.id.actionItems);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        return sheet;
    }

    @Test
    public void rateSwitchedOffLeavesWithoutTheRatePage() throws Exception {
        AMUIMeetingDetail meeting = new AMUIMeetingDetail();
        meeting.rateLink = "http://127.0.0.1/rate?m=1";
        AMUIMeetingDetailActivity detail = joinAsAlice(b -> b.setMeetingDetail(meeting));
        // The rate switch starts checked; one click turns the rate page off before leaving.
        CompoundButton rate = configRow(detail).findViewById(R.id.configDisableRateMeeting).findViewById(R.id.configSwitch);
        assertTrue(rate.isChecked());
        rate.performClick();
        leaveDialog(detail, 0);
        // Drains every started activity; none of them may be the web page.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            assertNotEquals(AMUIMeetingDefaultWebActivity.class.getName(), i.getComponent().getClassName());
        }
    }
}
