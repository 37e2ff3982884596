package com.alibaba.alimeeting.uisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alibaba.alimeeting.uisdk.api.AMUIErrorCode;
import com.alibaba.alimeeting.uisdk.api.AMUIFinishCode;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingCallBack;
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
import com.alibaba.alimeeting.uisdk.utils.AMUIAppStateManager;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.meetingserver.MeetingServer;

/**
 * The meeting's floating windows, keep-alive notification and screen share, with Alice in a meeting joined as
 * NativeController joins it, against the meeting server stand-in; and the web page the feedback and rate actions open.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MeetingFloatingTest {

    private static int meetingCount;
    private MeetingServer server;
    private Application app;
    private String meetingUuid;
    private String joinError;
    private ActivityController<AMUIMeetingDetailActivity> screen;

    @Before
    public void start() throws Exception {
        server = new MeetingServer().start();
        server.addUser("10", "Alice");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        initUiSdkAgain();
        meetingUuid = "meeting-" + (++meetingCount);
    }

    @After
    public void stop() throws Exception {
        AMUIFloatingWindowManager.INSTANCE.hideFloating();
        AMUIMeetingDetailPresenter presenter = AMUISessionManager.getCurDetailPresenter();
        if (presenter != null) {
            // The meeting ends within this test, so its end reaches no later test's screen.
            presenter.leaveMeeting();
            await("left", () -> !presenter.isMeetingJoined());
            for (int i = 0; i < 10; i++) await("settled", () -> true);
        }
        server.stop();
        initUiSdkAgain();
    }

    /**
     * The UI SDK sets itself up once per process (channel, activity monitor); each test has a fresh application, so the
     * next join sets it up again on that one.
     */
    private static void initUiSdkAgain() throws Exception {
        Field init = AliMeetingUIManager.class.getDeclaredField("isInit");
        init.setAccessible(true);
        init.setBoolean(null, false);
        Field registered = AMUIAppStateManager.class.getDeclaredField("hasRegistered");
        registered.setAccessible(true);
        registered.setBoolean(AMUIAppStateManager.Companion.getInstance(), false);
    }

    /** Alice joins as NativeController.joinMeeting has the UI SDK join (its join config, the app's name and icon). */
    private AMUIMeetingDetailActivity joinAsAlice() {
        AliMeetingUIManager.joinMeeting(app, new AMUIMeetingJoinConfig.Builder()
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
                    @Override public void onJoinMeetingError(AMUIErrorCode code, String msg) { joinError = code + " " + msg; }
                    @Override public void onMeetingFinished(AMUIFinishCode code, String msg) {}
                }).builder());
        Intent launch = nextActivity(AMUIMeetingDetailActivity.class);
        screen = Robolectric.buildActivity(AMUIMeetingDetailActivity.class, launch).setup();
        AMUIMeetingDetailActivity detail = screen.get();
        await("Alice joined", () -> {
            if (joinError != null) throw new AssertionError(joinError);
            return AMUISessionManager.getCurDetailPresenter().isMeetingJoined();
        });
        return detail;
    }

    private static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (!condition.getAsBoolean());
    }

    private Intent nextActivity(Class<? extends Activity> type) {
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** Waits for the next START or STOP command sent to the service. */
    private Intent nextService(Class<?> type, String action) {
        Intent[] found = new Intent[1];
        await(type.getSimpleName() + " started", () -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                if (i.getComponent().getClassName().equals(type.getName()) && i.getAction().endsWith(action)) return (found[0] = i) != null;
            }
            return false;
        });
        return found[0];
    }

    private List<View> floatingViews() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void floatingWindowShowsSpeakerDragsSnapsAndReturns() throws Exception {
        AMUIMeetingDetailActivity detail = joinAsAlice();

        // Without the overlay permission: the request, then the system's overlay settings page.
        ShadowSettings.setCanDrawOverlays(false);
        detail.findViewById(R.id.btnStartFloating).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment alert = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("floating_alert");
        ((androidx.appcompat.app.AlertDialog) alert.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());

        // Granted there, back in the meeting: the window shows and the meeting screen closes.
        ShadowSettings.setCanDrawOverlays(true);
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
        AMUIVideoFloatingLayout floating = (AMUIVideoFloatingLayout) floatingViews().get(floatingViews().size() - 1);
        assertEquals("Alice", ((TextView) floating.findViewById(R.id.floatingClientName)).getText().toString());

        // Dragged towards the left it snaps to the left edge; towards the right, to the right edge.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floating.getLayoutParams();
        int rightX = params.x;
        assertTrue(rightX > 0);
        touch(floating, MotionEvent.ACTION_DOWN, 50, 50);
        touch(floating, MotionEvent.ACTION_MOVE, 50 - rightX + 20, 90);
        touch(floating, MotionEvent.ACTION_UP, 50 - rightX + 20, 90);
        assertEquals(0, params.x);
        touch(floating, MotionEvent.ACTION_DOWN, 50, 50);
        touch(floating, MotionEvent.ACTION_UP, 50 + rightX - 20, 50);
        assertEquals(rightX, params.x);

        // A tap returns to the meeting and closes the window.
        touch(floating, MotionEvent.ACTION_DOWN, 50, 50);
        touch(floating, MotionEvent.ACTION_UP, 52, 51);
        assertNotNull(nextActivity(AMUIMeetingDetailActivity.class));
        assertFalse(floatingViews().contains(floating));
    }

    @Test
    public void keepAliveNotificationReturnsToMeetingAndStopsWithIt() throws Exception {
        joinAsAlice();
        ServiceController<AMUIMeetingAliveService> alive =
                Robolectric.buildService(AMUIMeetingAliveService.class, nextService(AMUIMeetingAliveService.class, ".START"))
                        .create().startCommand(0, 1);
        Notification notification = shadowOf(alive.get()).getLastForegroundNotification();
        assertEquals(com.quatatix.ydyx.R.drawable.ic_logo, notification.getSmallIcon().getResId());
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains(app.getString(com.quatatix.ydyx.R.string.app_name)));

        notification.contentIntent.send();
        Robolectric.buildActivity(AMUINotificationActivity.class, nextActivity(AMUINotificationActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(nextActivity(AMUIMeetingDetailActivity.class));

        AMUISessionManager.getCurDetailPresenter().leaveMeeting();
        alive.withIntent(nextService(AMUIMeetingAliveService.class, ".STOP")).startCommand(0, 2);
        assertTrue(shadowOf(alive.get()).isStoppedBySelf());
    }

    @Test
    public void screenShareIsPublishedFloatsAndStops() throws Exception {
        AMUIMeetingDetailActivity detail = joinAsAlice();
        ShadowSettings.setCanDrawOverlays(true);

        AMUINavigationBarManager.Companion.instance().getPlugin(AMUIScreenShareActionPlugin.PLUGIN_ID)
                .onClicked(detail, detail.findViewById(R.id.navBarMore));
        ServiceController<AMUIScreenShareService> share =
                Robolectric.buildService(AMUIScreenShareService.class, nextService(AMUIScreenShareService.class, ".START"))
                        .create().startCommand(0, 1);
        // Alice hosts, so she needs no one's permission; the MediaProjection consent goes through DefCallBackProxy.
        ShadowActivity.IntentForResult[] consent = new ShadowActivity.IntentForResult[1];
        await("consent asked", () -> (consent[0] = shadowOf(detail).getNextStartedActivityForResult()) != null);
        shadowOf(detail).receiveResult(consent[0].intent, Activity.RESULT_OK, new Intent("projection"));
        await("share bar", () -> detail.findViewById(R.id.localScreenShareLayout).getVisibility() == View.VISIBLE);
        assertTrue(AMUISessionManager.getCurDetailPresenter().isSharingScreen());

        detail.findViewById(R.id.btnStartFloating).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View floating = floatingViews().get(floatingViews().size() - 1);
        assertTrue(floating instanceof AMUIScreenShareActionPlugin.AMUIScreenShareFloatingLayout);

        detail.findViewById(R.id.actionStopScreenShare).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, detail.findViewById(R.id.localScreenShareLayout).getVisibility());
        share.withIntent(nextService(AMUIScreenShareService.class, ".STOP")).startCommand(0, 2);
        assertTrue(shadowOf(share.get()).isStoppedBySelf());
        assertFalse(AMUISessionManager.getCurDetailPresenter().isSharingScreen());
    }

    @Test
    public void webPageOpensTheGivenUrl() {
        Activity web = Robolectric.buildActivity(AMUIMeetingDefaultWebActivity.class,
                new Intent(app, AMUIMeetingDefaultWebActivity.class).putExtra("url", "http://127.0.0.1/feedback?m=1")).setup().get();
        assertEquals("http://127.0.0.1/feedback?m=1", shadowOf((WebView) web.findViewById(R.id.rateWebView)).getLastLoadedUrl());
    }
}
