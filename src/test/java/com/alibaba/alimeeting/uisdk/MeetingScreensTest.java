/*
 * Checks that joining a meeting through the UI manager opens the detail page, and that the SDK's
 * sheets, dialogs and other activities then open with their layouts. The test takes the activity
 * intent the join recorded and builds that activity with Robolectric. It then shows each bottom
 * sheet and dialog on that page, and assertShowing idles the main looper so each one's dialog
 * exists and is visible. Finally it builds the member list, chat, web and notification activities.
 * The notification step needs the main looper clock advanced before the relaunch intent can be
 * read.
 */
package com.alibaba.alimeeting.uisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.alimeeting.uisdk.api.AMUIErrorCode;
import com.alibaba.alimeeting.uisdk.api.AMUIFinishCode;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingCallBack;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingDetail;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingDetailConfig;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingJoinConfig;
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager;
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment;
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIConfirmDialogFragment;
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUILoadingDialogFragment;
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity;
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUILeaveMeetingFragment;
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUIMeetingInviteFragment;
import com.alibaba.alimeeting.uisdk.detail.plugins.AMUIMeetingMoreActionFragment;
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIMeetingChatActivity;
import com.alibaba.alimeeting.uisdk.detail.plugins.emoji.AMUIMeetingEmojiSelectFragment;
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMeetingMemberListActivity;
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMemberOperateMenuFragment;
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIOperateMenu;
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIOperateMenuType;
import com.alibaba.alimeeting.uisdk.impl.rate.AMUIMeetingDefaultWebActivity;
import com.alibaba.alimeeting.uisdk.keepalive.AMUINotificationActivity;
import com.obravex.meeting.api.member.AMSDKMeetingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

/**
 * The UI SDK's five activities open with their layouts, and its bottom sheets and dialogs show, after a join started
 * the way NativeController starts it (no meeting is joined: the page waits for the permission answer, so the member list,
 * finding no meeting, closes after inflating its layout).
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingScreensTest {

    @Test
    public void screensOpen() {
        Application app = RuntimeEnvironment.getApplication();
        // The subject and share link set here are read again later, when the invite sheet is
        // created from this same detail object.
        AMUIMeetingDetail meetingDetail = new AMUIMeetingDetail();
        meetingDetail.subject = "Weekly";
        meetingDetail.shareLink = "http://127.0.0.1/m/123";
        // The detail config's constructor takes seven positional strings: app, token, a local
        // host:port, the meeting code, meeting and member ids, and an empty last value.
        AMUIMeetingJoinConfig config = new AMUIMeetingJoinConfig.Builder()
                .setUserId("u1")
                .setMeetingCode("123456")
                .setMeetingDetail(meetingDetail)
                .setMeetingDetailConfig(new AMUIMeetingDetailConfig("app", "token", "127.0.0.1:1", "123456", "meeting-1", "member-1", ""))
                .setMeetingCallBack(new AMUIMeetingCallBack() {
                    @Override public void onMeetingJoined() {}
                    @Override public void onJoinMeetingError(AMUIErrorCode code, String msg) {}
                    @Override public void onMeetingFinished(AMUIFinishCode code, String msg) {}
                }).builder();
        // Under Robolectric the started activity is only recorded, not launched, so the intent is
        // read back from the application's shadow and launched by hand.
        AliMeetingUIManager.joinMeeting(app, config);

        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(AMUIMeetingDetailActivity.class.getName(), launch.getComponent().getClassName());
        // Passing the recorded intent hands the page exactly what joinMeeting built, and setup()
        // runs create, start and resume so the layout is inflated before the views are looked up.
        AMUIMeetingDetailActivity detail = Robolectric.buildActivity(AMUIMeetingDetailActivity.class, launch).setup().get();
        assertNotNull(detail.findViewById(R.id.navigationBar));
        assertNotNull(detail.findViewById(R.id.meetingToolBar));
        assertNotNull(detail.findViewById(R.id.renderList));
        assertNotNull(detail.getSupportFragmentManager().findFragmentById(R.id.meetingInitialLayout));

        // A dynamic proxy stands in for the member client: every call returns false for boolean, 0
        // for long, a fixed display name for String, and null for anything else, so the menu can
        // render a member without a real meeting.
        AMSDKMeetingClient client = (AMSDKMeetingClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AMSDKMeetingClient.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == long.class) return 0L;
                    return type == String.class ? "Alice" : null;
                });
        AMUIMemberOperateMenuFragment operateMenu = new AMUIMemberOperateMenuFragment();
        // One row of each menu type (switch, spacer, text) exercises each row layout the operate
        // menu can draw.
        operateMenu.setData(client, Arrays.asList(
                new AMUIOperateMenu(1, "Allow microphone", Color.BLACK, AMUIOperateMenuType.TYPE_CONFIG_SWITCH, true, 10),
                new AMUIOperateMenu(0, "", Color.GRAY, AMUIOperateMenuType.TYPE_SPACE, false, 10),
                new AMUIOperateMenu(13, "Hang up", Color.RED, AMUIOperateMenuType.TYPE_TEXT, false, 10)));
        // safeShow commits the fragment asynchronously, so the dialog only exists after
        // assertShowing idles the main looper.
        operateMenu.safeShow(detail, "operate_menu");
        assertShowing(operateMenu);

        AMUIMeetingMoreActionFragment moreAction = AMUIMeetingMoreActionFragment.create();
        moreAction.safeShow(detail, "more_action");
        assertShowing(moreAction);
        AMUIMeetingInviteFragment invite = AMUIMeetingInviteFragment.Companion.create(meetingDetail);
        invite.safeShow(detail, "invite");
        assertShowing(invite);
        AMUIMeetingEmojiSelectFragment emoji = new AMUIMeetingEmojiSelectFragment();
        emoji.safeShow(detail, "emoji");
        assertShowing(emoji);
        AMUILeaveMeetingFragment leave = new AMUILeaveMeetingFragment();
        leave.safeShow(detail, "leave");
        assertShowing(leave);
        // The setters and safeShow each return the fragment, which lets the whole chain be passed
        // straight to assertShowing.
        assertShowing(new AMUIConfirmDialogFragment().setTitle("t").setMessage("m").setLeftBtnText("l").setRightBtnText("r")
                .safeShow(detail, "confirm"));
        assertShowing(new AMUIAlertDialogFragment().setInfo("info").setButtonText("ok").safeShow(detail, "alert"));
        assertShowing(new AMUILoadingDialogFragment().setInfo("loading").safeShow(detail, "loading"));

        // Built without an intent, the member list inflates its layout and then finishes. So the
        // pager view exists even though the activity is already finishing.
        FragmentActivity members = Robolectric.buildActivity(AMUIMeetingMemberListActivity.class).setup().get();
        assertNotNull(members.findViewById(R.id.viewPager));
        assertTrue(members.isFinishing());
        FragmentActivity chat = Robolectric.buildActivity(AMUIMeetingChatActivity.class).setup().get();
        assertNotNull(chat.<RecyclerView>findViewById(R.id.chatList).getAdapter());
        // The page to load reaches the web activity through the "url" extra.
        FragmentActivity web = Robolectric.buildActivity(AMUIMeetingDefaultWebActivity.class,
                new Intent(app, AMUIMeetingDefaultWebActivity.class).putExtra("url", "http://127.0.0.1/rate")).setup().get();
        assertNotNull(web.findViewById(R.id.rateWebView));

        // The notification's page closes itself and brings the meeting back.
        assertTrue(Robolectric.buildActivity(AMUINotificationActivity.class).setup().get().isFinishing());
        // Advancing the main looper clock by 200 ms lets delayed posts run. The launch intent was
        // already consumed above, so the next recorded intent is the notification page's relaunch
        // of the meeting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(AMUIMeetingDetailActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    /**
     * Idling first runs the pending fragment transaction. The class name is the assertion message,
     * so a failure names the fragment that did not show.
     */
    private static void assertShowing(DialogFragment fragment) {
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment.getClass().getSimpleName(), fragment.getDialog());
        assertTrue(fragment.getClass().getSimpleName(), fragment.getDialog().isShowing());
    }
}
