/*
 * Tests the meeting screen's jobs under Robolectric against a local MeetingServer that holds
 * Alice, Bob and Carol. joinUi joins Alice through AliMeetingUIManager, builds the detail activity
 * from the recorded launch and waits until it shows the joined meeting. Bob and Carol join as
 * MeetingPeer members, and member() records each one for tearDown. Tests click views, fetch dialog
 * fragments by tag, then check what members receive (awaitEvent by event number, await by
 * messageType) or the SDK manager's client state. waitFor polls; until also advances the main
 * looper's clock. tearDown leaves a joined meeting, destroys the list, chat and detail pages,
 * closes members and stops the server.
 */
package com.alibaba.alimeeting.uisdk;

import static com.obravex.meeting.MeetingPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import com.alibaba.alimeeting.uisdk.api.AMUIErrorCode;
import com.alibaba.alimeeting.uisdk.api.AMUIFinishCode;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingCallBack;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingDetail;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingDetailConfig;
import com.alibaba.alimeeting.uisdk.api.AMUIMeetingJoinConfig;
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager;
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager;
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIAlertDialogFragment;
import com.alibaba.alimeeting.uisdk.detail.AMUIMeetingDetailActivity;
import com.alibaba.alimeeting.uisdk.detail.plugins.chat.AMUIMeetingChatActivity;
import com.alibaba.alimeeting.uisdk.detail.plugins.host.AMUIClientPermissionManager;
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIMeetingMemberListActivity;
import com.alibaba.alimeeting.uisdk.detail.plugins.member.AMUIOperateMenuId;
import com.alibaba.alimeeting.uisdk.utils.AMUIMeetingLoggerPrinterImpl;
import com.obravex.meeting.MeetingPeer;
import com.obravex.meeting.api.AMSDKActionCallBack;
import com.obravex.meeting.api.AMSDKMeetingManager;
import com.obravex.meeting.api.AMSDKMeetingStatus;
import com.obravex.meeting.api.host.AMSDKPermission;
import com.quatatix.ydyx.FreshProcessApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.meetingserver.MeetingServer;

/**
 * The meeting screen's jobs against the meeting server stand-in: the UI joins as Alice (the host), Bob and Carol are
 * members beside it (MeetingPeer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshProcessApplication.class) // the top activity is this test's (dialogs open on it)
public class MeetingJobsTest {
    /**
     * Every test uses the same meeting id; the server is new for each test.
     */
    private static final String MEETING = "meeting-ui";

    /**
     * Read when JUnit builds each test instance, inside the Robolectric environment, so each test
     * has its own application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MeetingServer server;
    /**
     * Every member joined through member() is closed in tearDown.
     */
    private final List<MeetingPeer> members = new ArrayList<>();
    private ActivityController<AMUIMeetingDetailActivity> detailPage;
    private ActivityController<AMUIMeetingMemberListActivity> listPage;
    private AMUIMeetingDetailActivity detail;
    private ActivityController<AMUIMeetingChatActivity> chatPage;
    /**
     * Subject, password and share link are set in setUp and passed to the join; the invite and
     * info sheets show them.
     */
    private final AMUIMeetingDetail meetingDetail = new AMUIMeetingDetail();

    @Before
    public void setUp() throws Exception {
        // Granted before the join, which may use microphone and camera.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        server = new MeetingServer();
        server.addUser("1", "Alice");
        server.addUser("2", "Bob");
        server.addUser("3", "Carol");
        // Users are added before start; their ids match the join's user ids ("1" for Alice).
        server.start();
        meetingDetail.subject = "Weekly";
        meetingDetail.password = "8888";
        meetingDetail.shareLink = "http://127.0.0.1/m/123456";
    }

    @After
    public void tearDown() throws Exception {
        // Null or not joined when a test never joined or the meeting already ended; only a joined
        // meeting is left.
        AMSDKMeetingManager manager = AMUISessionManager.getCurManager();
        if (manager != null && manager.getStatus() == AMSDKMeetingStatus.STATUS_JOINED) {
            manager.leaveMeeting();
            waitFor(() -> manager.getStatus() != AMSDKMeetingStatus.STATUS_JOINED);
        }
        // The member list and chat pages are destroyed before the detail page.
        if (listPage != null) {
            listPage.pause().stop().destroy();
        }
        if (chatPage != null) {
            chatPage.pause().stop().destroy();
        }
        if (detailPage != null) {
            detailPage.pause().stop().destroy(); // no longer the UI SDK's top activity
        }
        for (MeetingPeer m : members) {
            m.close();
        }
        server.stop();
    }

    /**
     * Joins the meeting with a member id and a user id matching a server user, for example "bob"
     * with "2".
     */
    private MeetingPeer member(String uuid, String userId) throws Exception {
        MeetingPeer m = MeetingPeer.join(server.getPort(), MEETING, uuid, userId);
        members.add(m);
        return m;
    }

    /** Alice joins through AliMeetingUIManager as NativeController does and waits until joined. */
    private AMSDKMeetingManager joinUi() {
        // User "1" is Alice on the server; her member id is "alice", the id the members' events
        // below are addressed to.
        AMUIMeetingJoinConfig config = new AMUIMeetingJoinConfig.Builder()
                .setUserId("1")
                .setSecurityTransport(false)
                .setMeetingCode("123456")
                .setMeetingDetail(meetingDetail)
                .setMeetingDetailConfig(new AMUIMeetingDetailConfig("app", "token", "127.0.0.1:" + server.getPort(),
                        "123456", MEETING, "alice", ""))
                // The UI SDK's own printer takes the meeting SDK's events (none go to its log host).
                .addJoinExtension("loggerPrinter", new AMUIMeetingLoggerPrinterImpl())
                .setMeetingCallBack(new AMUIMeetingCallBack() {
                    @Override public void onMeetingJoined() {}
                    @Override public void onJoinMeetingError(AMUIErrorCode code, String msg) {}
                    @Override public void onMeetingFinished(AMUIFinishCode code, String msg) {}
                }).builder();
        AliMeetingUIManager.joinMeeting(app, config);
        // The next started activity is taken as the detail launch; no other activity is started
        // before it here.
        Intent launch = shadowOf(app).getNextStartedActivity();
        detailPage = Robolectric.buildActivity(AMUIMeetingDetailActivity.class, launch).setup();
        detail = detailPage.get();
        // The screen wires its toolbar once it has shown the joined meeting.
        waitFor(() -> AMUISessionManager.getCurManager() != null
                && AMUISessionManager.getCurManager().getStatus() == AMSDKMeetingStatus.STATUS_JOINED
                && detail.findViewById(R.id.meetingInitialLayout).getVisibility() == View.GONE);
        return AMUISessionManager.getCurManager();
    }

    /** The view under root (or root) that shows this text, or null. */
    private static TextView findText(View root, String text) {
        // contains, not equals, so a part of the text matches: "Bob: hello" is found by searching
        // for it or for "Bob". The search is depth-first, returns the first match in child order,
        // and returns null when nothing matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        // Runs tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a dialog just requested is committed, then asserts the fragment exists and
     * its dialog is showing.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        assertTrue(tag, fragment.getDialog().isShowing());
        return fragment;
    }

    @Test
    public void emojiIsSentAsInteractAndShown() throws Exception {
        AMSDKMeetingManager manager = joinUi();
        MeetingPeer bob = member("bob", "2");
        member("carol", "3");
        // Alice, Bob and Carol online.
        waitFor(() -> manager.getOnlineClients().size() == 3);

        detail.findViewById(R.id.navBarMore).performClick();
        View cell = findText(dialog(detail, "more_action").getView(), app.getString(R.string.cloud_meeting_action_menu_emoji));
        // The label is found by its text; climbing to the first parent with a click listener
        // reaches the clickable cell.
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        dialog(detail, "emoji_dialog").getView().findViewById(R.id.emojiLike).performClick();
        // Bob's next chat event (200) holds the emoji as an interact message; the like button
        // sends identifier 2.
        JSONObject sent = bob.awaitEvent(200, null).getJSONObject("body").getJSONObject("body");
        assertEquals("interact", sent.getString("type"));
        assertEquals(2, sent.getIntValue("identifier"));

        RecyclerView emojis = detail.findViewById(R.id.emojiMessageList);
        int shown = emojis.getAdapter().getItemCount();
        // An interact message from Bob, with identifier 1, adds one row to the emoji list.
        bob.request("meeting_control", "chat", "type", "interact", "identifier", 1, "text", "");
        waitFor(() -> emojis.getAdapter().getItemCount() == shown + 1);
    }

    @Test
    public void inviteSheetCopies() throws Exception {
        joinUi();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each pair is the copy button and the view showing the copied value, or 0 when there is
        // none. Code and password must copy exactly what is shown; the link and invite buttons
        // only need the copy to contain the share link.
        int[][] copies = {{R.id.actionCopyCode, R.id.txtMeetingCode}, {R.id.actionCopyPassword, R.id.txtMeetingPassword},
                {R.id.actionCopyLink, 0}, {R.id.btnCopyInvite, 0}};
        for (int[] copy : copies) {
            // The invite sheet is opened again for each button.
            detail.findViewById(R.id.navBarInvite).performClick();
            View sheet = dialog(detail, "meeting_detail").getView();
            CharSequence shown = copy[1] == 0 ? null : ((TextView) sheet.findViewById(copy[1])).getText();
            sheet.findViewById(copy[0]).performClick();
            idle();
            String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            if (shown != null) {
                assertEquals(shown.toString(), copied);
            }
            // Picks the expected text: "123456" for the code, "8888" for the password, the share
            // link for the other two.
            assertTrue(copied, copied.contains(copy[0] == R.id.actionCopyCode ? "123456"
                    : copy[0] == R.id.actionCopyPassword ? "8888" : "http://127.0.0.1/m/123456"));
        }
    }

    @Test
    public void memberPermissionRequestReachesHost() throws Exception {
        AMSDKMeetingManager manager = joinUi();
        MeetingPeer bob = member("bob", "2");
        member("carol", "3");
        waitFor(() -> manager.getOnlineClients().size() == 3);

        // Bob applies to unmute; the host's manager records the application under his member id,
        // and the More button shows its badge.
        bob.request("meeting_control", "permissionapply", "permission", "UnMuteAudio");
        waitFor(() -> AMUIClientPermissionManager.Companion.instance().hasPermissionApply("bob"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.navBarMoreBadge).getVisibility());
    }

    /** Opens the member list from the meeting screen's navigation bar. */
    private AMUIMeetingMemberListActivity openMemberList() {
        detail.findViewById(R.id.navBarMembers).performClick();
        // The member list is read from the detail's shadow and built by hand, like every activity
        // here.
        listPage = Robolectric.buildActivity(AMUIMeetingMemberListActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        idle();
        return listPage.get();
    }

    /** Runs the main looper, its clock moving (layout frames), until the condition holds. */
    private static void until(BooleanSupplier condition) {
        // Unlike a bare waitFor, each poll advances the looper clock by 20 ms, so delayed layout
        // and animation work runs before the check.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /**
     * Waits until the name is shown, then climbs to the first clickable parent of the text, the
     * row.
     */
    private static void tapRow(View root, String name) {
        until(() -> findText(root, name) != null);
        View row = findText(root, name);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** Taps the member list's row showing this name and returns the operate menu's item (tag: menu id). */
    private View menuItem(FragmentActivity list, String name, int menuId) {
        tapRow(list.getWindow().getDecorView(), name);
        // The tag is spelled "memeber_menu" as in the code; menu items carry their menu id as
        // their view tag.
        View item = dialog(list, "memeber_menu").getView().findViewWithTag(menuId);
        assertNotNull(name + " " + menuId, item);
        return item;
    }

    private static void confirm(FragmentActivity activity, String tag) {
        ((AlertDialog) dialog(activity, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void memberListTabsMuteAllAndInvite() throws Exception {
        AMSDKMeetingManager manager = joinUi();
        MeetingPeer bob = member("bob", "2");
        // Carol joins and leaves, so three members are known but only two are online.
        member("carol", "3").leave();
        waitFor(() -> manager.getAllClients().size() == 3 && manager.getOnlineClients().size() == 2);

        AMUIMeetingMemberListActivity list = openMemberList();
        View tabs = list.findViewById(R.id.tabLayout);
        // Fragment 0 lists online members and fragment 1 offline ones.
        View[] pages = {list.getSupportFragmentManager().getFragments().get(0).getView(),
                list.getSupportFragmentManager().getFragments().get(1).getView()};
        // Tab titles are formatted with the counts: 2 online (Alice, Bob), 1 offline (Carol).
        until(() -> findText(tabs, app.getString(R.string.cloud_meeting_member_tab_title_online_attends, 2)) != null
                && findText(tabs, app.getString(R.string.cloud_meeting_member_tab_title_offline_attends, 1)) != null
                && findText(pages[0], "Bob") != null && findText(pages[1], "Carol") != null);
        assertNull(findText(pages[0], "Carol"));

        list.findViewById(R.id.muteAllClientLayout).performClick();
        confirm(list, "confirm_dialog");
        // Muting all must reach Bob as event 3 addressed to him.
        bob.awaitEvent(3, "bob");
        list.findViewById(R.id.inviteClientLayout).performClick();
        // The invite button opens the same meeting_detail sheet as the toolbar.
        dialog(list, "meeting_detail");
    }

    @Test
    public void hostMenuSetsPermissionsMutesAndAsksToUnmute() throws Exception {
        AMSDKMeetingManager manager = joinUi();
        MeetingPeer bob = member("bob", "2");
        member("carol", "3");
        waitFor(() -> manager.getOnlineClients().size() == 3);
        AMUIMeetingMemberListActivity list = openMemberList();

        // Bob's permission switches show what the server holds; turning one off reaches him.
        CompoundButton audio = menuItem(list, "Bob", AMUIOperateMenuId.SET_CLIENT_PERMISSION_AUDIO).findViewById(R.id.configSwitch);
        // The audio switch starts checked, as the server holds the permission.
        assertTrue(audio.isChecked());
        audio.performClick();
        JSONObject note = bob.await(m -> "memberprivilegenotify".equals(m.getString("messageType"))).getJSONObject("body");
        // Switching it off sends Bob a privilege notice with unAudioMute false.
        assertFalse(note.getJSONObject("privilege").getBooleanValue("unAudioMute"));
        // The menu is dismissed so the next tap on Bob's row opens it afresh, with updated labels.
        dialog(list, "memeber_menu").dismiss();

        // Mute him; then the same item asks him to unmute (201) rather than unmuting him.
        TextView mute = menuItem(list, "Bob", AMUIOperateMenuId.MUTE_CLIENT).findViewById(R.id.itemTitle);
        assertEquals(app.getString(R.string.cloud_meeting_member_menu_mute_him), mute.getText().toString());
        ((View) mute.getParent()).performClick();
        // Muting reaches Bob as event 3; once his audio is off, the same item reads "quit mute".
        bob.awaitEvent(3, "bob");
        waitFor(() -> !manager.getClient("bob").isAudioOn());
        mute = menuItem(list, "Bob", AMUIOperateMenuId.MUTE_CLIENT).findViewById(R.id.itemTitle);
        assertEquals(app.getString(R.string.cloud_meeting_quit_mute), mute.getText().toString());
        ((View) mute.getParent()).performClick();
        // Clicked again, the item asks Bob to unmute (event 201, mute false) instead of unmuting
        // him.
        assertFalse(bob.awaitEvent(201, null).getJSONObject("body").getJSONObject("body").getBooleanValue("mute"));
    }

    @Test
    public void hostMenuCoHostAndLeave() throws Exception {
        AMSDKMeetingManager manager = joinUi();
        MeetingPeer bob = member("bob", "2");
        member("carol", "3");
        waitFor(() -> manager.getOnlineClients().size() == 3);
        AMUIMeetingMemberListActivity list = openMemberList();

        // The only host can't leave from the list before naming another.
        menuItem(list, "Alice", AMUIOperateMenuId.HANGUP_CLIENT).performClick();
        dialog(list, "leave_confirm").dismiss();

        TextView coHost = menuItem(list, "Bob", AMUIOperateMenuId.CHANGE_MASTER_PERMISSION).findViewById(R.id.itemTitle);
        assertEquals(app.getString(R.string.cloud_meeting_action_set_as_master), coHost.getText().toString());
        ((View) coHost.getParent()).performClick();
        // Bob's promotion reaches him as appointmentmastersetnotify; the manager then marks him
        // host.
        confirm(list, "make_host_confirm");
        bob.await(m -> "appointmentmastersetnotify".equals(m.getString("messageType")));
        waitFor(() -> manager.getClient("bob").isHost());

        menuItem(list, "Alice", AMUIOperateMenuId.HANGUP_CLIENT).performClick();
        dialog(list, "leave_fragment").dismiss();

        coHost = menuItem(list, "Bob", AMUIOperateMenuId.CHANGE_MASTER_PERMISSION).findViewById(R.id.itemTitle);
        // With Bob a host, the same item reads "not master" and removes him, which he sees as
        // appointmentmasterrecyclenotify.
        assertEquals(app.getString(R.string.cloud_meeting_action_set_as_not_master), coHost.getText().toString());
        ((View) coHost.getParent()).performClick();
        confirm(list, "remove_host_confirm");
        bob.await(m -> "appointmentmasterrecyclenotify".equals(m.getString("messageType")));
        waitFor(() -> !manager.getClient("bob").isHost());
    }

    @Test
    public void hostMenuHangsUpAndCalls() throws Exception {
        AMSDKMeetingManager manager = joinUi();
        MeetingPeer bob = member("bob", "2");
        MeetingPeer carol = member("carol", "3");
        // A guest with user id "-1" joins and leaves, so four members are known and three are
        // online.
        member("guest", "-1").leave();
        waitFor(() -> manager.getOnlineClients().size() == 3 && manager.getAllClients().size() == 4);
        AMUIMeetingMemberListActivity list = openMemberList();

        // Another client calls Bob's phone while he is in through the app: the host cancels that call.
        carol.request("meeting_control", "callmember", "targetMemberUUID", "bob", "type", "cellphone");
        waitFor(() -> manager.getClient("bob").isRinging());
        menuItem(list, "Bob", AMUIOperateMenuId.CANCEL_CALL).performClick();
        // Cancelling reaches Carol as an event with eventId 0 whose call state has ringing 0.
        carol.await(e -> e.get("body") instanceof JSONObject && e.getJSONObject("body").getJSONObject("body") != null
                && e.getJSONObject("body").getJSONObject("body").getIntValue("eventId") == 0
                && e.getJSONObject("body").getJSONObject("body").getJSONObject("callState").getIntValue("ringing") == 0);
        waitFor(() -> !manager.getClient("bob").isRinging() && manager.getClient("bob").isOnline());

        menuItem(list, "Bob", AMUIOperateMenuId.HANGUP_CLIENT).performClick();
        confirm(list, "confirm_dialog");
        // Hang-up reaches Bob as event 10; he then shows offline.
        bob.awaitEvent(10, "bob");
        waitFor(() -> !manager.getClient("bob").isOnline());
        View offline = list.getSupportFragmentManager().getFragments().get(1).getView();
        // The offline tab now counts 2: the guest and Bob.
        String offlineTab = app.getString(R.string.cloud_meeting_member_tab_title_offline_attends, 2);
        until(() -> findText(offline, "Bob") != null && findText(list.findViewById(R.id.tabLayout), offlineTab) != null);

        // An offline member is called (it rings); an external one without a phone can't be.
        menuItem(list, "Bob", AMUIOperateMenuId.CALL_CLIENT).performClick();
        waitFor(() -> manager.getClient("bob").isRinging());
        // The guest is listed under its user id; tapping it shows a confirm_dialog alert instead
        // of a call.
        tapRow(offline, "-1"); // the guest's name: its userId
        assertTrue(dialog(list, "confirm_dialog") instanceof AMUIAlertDialogFragment);
    }

    /** The chat event (200) with this text among a member's pushes. */
    private static JSONObject chatEvent(MeetingPeer m, String text) {
        // The member's pushes are scanned for one whose inner body carries this chat text.
        return m.await(c -> c.get("body") instanceof JSONObject && c.getJSONObject("body").getJSONObject("body") != null
                && text.equals(c.getJSONObject("body").getJSONObject("body").getString("text")));
    }

    @Test
    public void chatSendsReceivesAndFollowsThePermission() throws Exception {
        AMSDKMeetingManager manager = joinUi();
        MeetingPeer bob = member("bob", "2");
        MeetingPeer carol = member("carol", "3");
        waitFor(() -> manager.getOnlineClients().size() == 3);

        bob.request("meeting_control", "chat", "type", "plainText", "identifier", 0, "text", "hello");
        PopupWindow[] alert = new PopupWindow[1];
        // Bob's message shows as a popup alert reading "Bob: hello".
        waitFor(() -> (alert[0] = shadowOf(app).getLatestPopupWindow()) != null && alert[0].isShowing());
        assertNotNull(findText(alert[0].getContentView(), "Bob: hello"));

        detail.findViewById(R.id.navBarMore).performClick();
        View cell = findText(dialog(detail, "more_action").getView(), app.getString(R.string.cloud_meeting_action_menu_chat));
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        chatPage = Robolectric.buildActivity(AMUIMeetingChatActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AMUIMeetingChatActivity chat = chatPage.get();
        RecyclerView list = chat.findViewById(R.id.chatList);
        // The chat page starts with Bob's one message.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        EditText input = chat.findViewById(R.id.editMessage);
        input.setText("hi all");
        chat.findViewById(R.id.btnSendMessage).performClick();
        // Alice's message reaches both members as plain text.
        assertEquals("plainText", chatEvent(bob, "hi all").getJSONObject("body").getJSONObject("body").getString("type"));
        chatEvent(carol, "hi all");

        for (int i = 0; i < 20; i++) {
            bob.request("meeting_control", "chat", "type", "plainText", "identifier", 0, "text", "m" + i);
        }
        // 22 rows: hello, hi all, and m0 to m19; the new-message button shows and one click hides
        // it.
        waitFor(() -> list.getAdapter().getItemCount() == 22);
        View newMessage = chat.findViewById(R.id.btnNewMessage);
        assertEquals(View.VISIBLE, newMessage.getVisibility());
        newMessage.performClick();
        assertEquals(View.GONE, newMessage.getVisibility());

        assertTrue(input.isEnabled());
        // The host turns chat off for the meeting through the SDK; the input must then be
        // disabled.
        manager.getHostManager().setMeetingPermission(AMSDKPermission.Chat, false, new AMSDKActionCallBack() {
            @Override public void onSuccess() {}
            @Override public void onFailed(String code, String msg) { throw new AssertionError(code + " " + msg); }
        });
        waitFor(() -> !input.isEnabled());
    }

    @Test
    public void hostsUnmuteRequestIsConfirmed() throws Exception {
        MeetingPeer bob = member("bob", "2"); // the first member in is the host
        AMSDKMeetingManager manager = joinUi();
        waitFor(() -> manager.getOnlineClients().size() == 2);
        // Bob hosts and mutes Alice; then he asks her to unmute (askmute with status false).
        bob.request("meeting_control", "mute", "memberUuid", "alice", "status", true);
        waitFor(() -> !manager.getPublisherClient().isAudioOn());

        bob.request("meeting_control", "askmute", "memberUuid", "alice", "status", false);
        waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("unmute_confirm") != null);
        AlertDialog confirm = (AlertDialog) dialog(detail, "unmute_confirm").getDialog();
        // The confirm dialog names Bob; confirming sends event 4 for alice, and her audio comes
        // back on.
        assertNotNull(findText(confirm.getWindow().getDecorView(), "Bob"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bob.awaitEvent(4, "alice");
        waitFor(() -> manager.getPublisherClient().isAudioOn());
    }

    @Test
    public void toolbarShowsTheMeetingInfoSheet() throws Exception {
        joinUi();
        // The toolbar's meeting area opens the meeting_detail sheet, showing the subject set in
        // setUp.
        detail.findViewById(R.id.layoutMeetingDetail).performClick();
        TextView subject = dialog(detail, "meeting_detail").getView().findViewById(R.id.txtMeetingSubject);
        assertEquals("Weekly", subject.getText().toString());
    }
}
