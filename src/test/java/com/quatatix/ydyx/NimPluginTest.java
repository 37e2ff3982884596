/*
 * Drives NimPlugin through JsHost the way the JS side calls it. Alice is the app's account, logged
 * in through the plugin, and extra NimConnection clients on the same in-memory server act as Bob
 * and Carol. Each test sends, receives or queries through the plugin, then checks three things:
 * the plugin's JSON answers, the events JsHost recorded, and what the other accounts' clients
 * received or stored. bobGot collects every message Bob's client hears of, so tests can index it
 * by send order.
 */
package com.quatatix.ydyx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.JavaOnlyMap;
import com.netease.nim.avchatkit.AVChatKit;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.NimConnection;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.quatatix.ydyx.example.JsHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** NimPlugin's jobs called as JS calls them; a second client of the IM stand-in plays the other accounts. */
@RunWith(RobolectricTestRunner.class)
public class NimPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private JsHost host;
    /**
     * Bob's own client, logged in with the token that login() builds from the account name.
     */
    private NimConnection bob;
    /**
     * Every message batch Bob's client is told about, appended in arrival order, so index n is the
     * n-th message sent to Bob.
     */
    private final List<IMMessage> bobGot = new ArrayList<>();

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new JsHost(app);
        // Plugin calls below run with this fully set-up activity resumed in JsHost.
        host.resume(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        // The login goes through the plugin, so the app's own client is the one signed in as
        // alice; its callback answers true on success.
        assertEquals(true, call("nimLogin", "alice", "alice-token", "appkey"));
        bob = login("bob");
        // Passing true registers the observer; addAll keeps each batch in its order.
        bob.getService(MsgServiceObserve.class).observeReceiveMessage(bobGot::addAll, true);
    }

    /**
     * Opens another client on the app's server and logs it in with the account name plus "-token",
     * the token form every test account here uses.
     */
    private NimConnection login(String account) {
        NimConnection client = NIMClient.connect();
        client.getService(AuthService.class).login(new LoginInfo(account, account + "-token", "appkey"));
        return client;
    }

    /** What the method's callback got first (its first value), or null if it got nothing. */
    private Object call(String method, Object... args) throws Exception {
        List<JsHost.Received> got = host.call("NimPlugin", method, args);
        // host.call gives one entry per callback invocation; no invocation, or one with no values,
        // reads as null, so a bare success comes back null.
        return got.isEmpty() || got.get(0).values.length == 0 ? null : got.get(0).values[0];
    }

    private JSONObject send(String sessionType, Object... dict) throws Exception {
        // The dictionary is built from alternating keys and values, e.g. "account", "bob", "type",
        // "NIMMessageTypeText".
        Object sent = call("sendMessage", sessionType, JavaOnlyMap.of(dict));
        // The plugin answers the sent message as a JSON string; any other answer, such as false,
        // fails the test here.
        assertTrue("sent: " + sent, sent instanceof String);
        return JSON.parseObject((String) sent);
    }

    /**
     * Sends a P2P text from another client straight through its MsgService, not through the
     * plugin; the returned message's uuid lets tests refer to it later.
     */
    private IMMessage sendFrom(NimConnection client, String to, String text) {
        IMMessage message = MessageBuilder.createTextMessage(to, SessionTypeEnum.P2P, text);
        client.getService(MsgService.class).sendMessage(message, false);
        return message;
    }

    private List<IMMessage> stored(NimConnection client, SessionTypeEnum type, String session) {
        List<IMMessage> out = new ArrayList<>();
        // Asks for up to 100 messages older than now; the in-memory server answers as soon as the
        // callback is set, so out is already filled when it is returned.
        client.getService(MsgService.class).queryMessageListEx(MessageBuilder.createEmptyMessage(session, type,
                System.currentTimeMillis()), QueryDirectionEnum.QUERY_OLD, 100, true).setCallback(
                new RequestCallbackWrapper<List<IMMessage>>() {
                    @Override
                    public void onResult(int code, List<IMMessage> result, Throwable exception) {
                        out.addAll(result);
                    }
                });
        return out;
    }

    private File file(String name) throws Exception {
        // Media sends need a real, non-empty file at the given path; three bytes are enough.
        File f = folder.newFile(name);
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    @Test
    public void loginChecksTheTokenAndStatusFollows() throws Exception {
        // The plugin reports NIMClient's status as a string code; "6" is the code after setUp's
        // login.
        assertEquals("6", call("StatusCode"));
        host.call("NimPlugin", "loginOut");
        assertEquals("1", call("StatusCode"));
        // A wrong token answers false and leaves the code that loginOut produced unchanged.
        assertEquals(false, call("nimLogin", "alice", "wrong", "appkey"));
        assertEquals("1", call("StatusCode"));
    }

    @Test
    public void kickedWhenTheAccountLogsInElsewhere() throws Exception {
        // A second client logging in as alice takes the account over; the plugin then sends onKick
        // with no value, recorded as a single null.
        login("alice");
        assertEquals(Collections.singletonList(null), host.events("onKick"));
        assertEquals("7", call("StatusCode"));
    }

    @Test
    public void sendMessageOfEachTypeReachesTheAccountOrTeam() throws Exception {
        // Each row holds the message type, the dictionary key carrying its payload, the payload,
        // and the msgType name the plugin reports; that name also makes each messageFlag unique.
        String[][] sends = {
                {"NIMMessageTypeText", "text", "hello", "text"},
                {"NIMMessageTypeImage", "path", file("a.png").getPath(), "image"},
                {"NIMMessageTypeAudio", "path", file("a.aac").getPath(), "audio"},
                {"NIMMessageTypeVideo", "path", file("a.mp4").getPath(), "video"},
                {"NIMMessageTypeFile", "path", file("a.pdf").getPath(), "file"},
                {"NIMMessageTypeCustom", "content", "{\"type\":\"task\",\"content\":{\"title\":\"T\"}}", "custom"},
        };
        for (String[] s : sends) {
            // duration and fileName go with every send, but only the audio and file attachments
            // are checked for them below.
            JSONObject sent = send("NIMSessionTypeP2P", "account", "bob", "type", s[0], s[1], s[2], "messageFlag",
                    "f-" + s[3], "duration", 3, "fileName", "doc.pdf");
            assertEquals(s[3], sent.getString("msgType"));
            assertEquals("bob", sent.getString("sessionId"));
            assertEquals("alice", sent.getString("fromAccount"));
            assertEquals("f-" + s[3], sent.getJSONObject("localExtension").getString("messageFlag"));
        }
        // One message per row reached Bob, in row order, so index 2 is the audio, 4 the file and 5
        // the custom message.
        assertEquals(6, bobGot.size());
        assertEquals("hello", bobGot.get(0).getContent());
        assertEquals("alice", bobGot.get(0).getSessionId());
        assertTrue(bobGot.get(2).getAttachStr().contains("\"duration\":3"));
        assertTrue(bobGot.get(4).getAttachStr().contains("doc.pdf"));
        assertTrue(bobGot.get(5).getAttachStr().contains("\"title\":\"T\""));

        // Team 1001 includes Bob, so this text becomes his seventh message, at index 6; Carol logs
        // in only afterwards, so her store rather than an observer shows she got it too.
        JSONObject team = send("NIMSessionTypeTeam", "account", "1001", "type", "NIMMessageTypeText", "text", "all");
        assertEquals("Team", team.getString("sessionType"));
        assertEquals("all", bobGot.get(6).getContent());
        List<IMMessage> carols = stored(login("carol"), SessionTypeEnum.Team, "1001");
        assertEquals("all", carols.get(carols.size() - 1).getContent());
    }

    @Test
    public void sendMessageThatCannotGoAnswersFalse() throws Exception {
        // Four sends answer false: an unsupported type, an unknown account, a missing file, and
        // team 1002, which allMyTeams never lists.
        assertEquals(false, call("sendMessage", "NIMSessionTypeP2P", JavaOnlyMap.of("account", "bob", "type", "NIMMessageTypeSticker")));
        assertEquals(false, call("sendMessage", "NIMSessionTypeP2P", JavaOnlyMap.of("account", "nobody", "type", "NIMMessageTypeText", "text", "x")));
        assertEquals(false, call("sendMessage", "NIMSessionTypeP2P", JavaOnlyMap.of("account", "bob", "type", "NIMMessageTypeImage", "path", "/no/such.png")));
        assertEquals(false, call("sendMessage", "NIMSessionTypeTeam", JavaOnlyMap.of("account", "1002", "type", "NIMMessageTypeText", "text", "x")));
        assertTrue(bobGot.isEmpty());
    }

    @Test
    public void resentMsgResendsByFlag() throws Exception {
        send("NIMSessionTypeP2P", "account", "bob", "type", "NIMMessageTypeText", "text", "again", "messageFlag", "r1");
        // resentMsg finds the earlier message by its messageFlag and answers with exactly one
        // callback.
        assertEquals(1, host.call("NimPlugin", "resentMsg", "r1").size());
    }

    @Test
    public void revokeMessageTakesItBackOrSaysItFailed() throws Exception {
        JSONObject sent = send("NIMSessionTypeP2P", "account", "bob", "type", "NIMMessageTypeText", "text", "oops", "messageFlag", "v1");
        List<String> revoked = new ArrayList<>();
        // Bob's client hears of the revoke by uuid, which must match the uuid in the plugin's send
        // answer.
        bob.getService(MsgServiceObserve.class).observeRevokeMessage(n -> revoked.add(n.getMessage().getUuid()), true);
        List<JsHost.Received> got = host.call("NimPlugin", "revokeMessage", "v1");
        // A successful revoke answers with no values.
        assertEquals(0, got.get(0).values.length);
        assertEquals(Collections.singletonList(sent.getString("uuid")), revoked);
        // Revoking also removes Bob's copy of the message from his store.
        assertTrue(stored(bob, SessionTypeEnum.P2P, "alice").isEmpty());
        assertEquals("撤回失败", call("revokeMessage", "no-such-message"));
        // Bob's message, listed by the history, is not Alice's to revoke.
        IMMessage bobs = sendFrom(bob, "alice", "mine");
        call("fetchLocalMessageHistory", "NIMSessionTypeP2P", "bob", 1);
        assertEquals("撤回失败", call("revokeMessage", bobs.getUuid()));
    }

    @Test
    public void forwardedMessagesReachTheirNewSession() throws Exception {
        send("NIMSessionTypeP2P", "account", "bob", "type", "NIMMessageTypeText", "text", "fwd", "messageFlag", "w1");
        NimConnection carol = login("carol");
        // Forwarding is also looked up by messageFlag; Carol's P2P session with alice then holds
        // the copy first.
        assertEquals(true, call("createForwardMessage", "w1", "carol", "NIMSessionTypeP2P"));
        assertEquals("fwd", stored(carol, SessionTypeEnum.P2P, "alice").get(0).getContent());

        send("NIMSessionTypeP2P", "account", "bob", "type", "NIMMessageTypeCustom", "content",
                "{\"type\":\"task\",\"content\":{\"title\":\"T\"}}", "messageFlag", "w2");
        // The shared task keeps its type and content and gains the sharer's account and display
        // name in the attachment.
        JSONObject shared = JSON.parseObject((String) call("taskShareForwardMessage", "w2", "bob", "Bob", "carol", "NIMSessionTypeP2P"));
        JSONObject attach = JSON.parseObject(shared.getString("attachStr"));
        assertEquals("task", attach.getString("type"));
        assertEquals("Bob", attach.getString("shareName"));
        assertEquals("T", attach.getJSONObject("content").getString("title"));
        // Index 1, because the shared task follows the plain forward in Carol's session.
        assertTrue(stored(carol, SessionTypeEnum.P2P, "alice").get(1).getAttachStr().contains("\"shareAccountId\":\"bob\""));
    }

    @Test
    public void receivedMessagesAndRevokesReachJs() throws Exception {
        IMMessage hi = sendFrom(bob, "alice", "hi alice");
        // Each onReceiveMessage event carries the received batch as a JSON array string.
        JSONArray received = JSON.parseArray((String) host.events("onReceiveMessage").get(0));
        assertEquals("hi alice", received.getJSONObject(0).getString("content"));
        assertEquals("bob", received.getJSONObject(0).getString("fromAccount"));
        // onSessionUpdate is sent with the same payloads as onReceiveMessage.
        assertEquals(host.events("onReceiveMessage"), host.events("onSessionUpdate"));
        // Bob revokes his own message; JS is told only its uuid.
        bob.getService(MsgService.class).revokeMessage(hi, "", null, false);
        assertEquals(Collections.singletonList(hi.getUuid()), host.events("onRevokeMessage"));
    }

    @Test
    public void messagesReceivedInTheBackgroundPlayTheMessageSound() throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With no running processes listed, the app counts as being in the background.
        shadowOf(am).setProcesses(Collections.emptyList());
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer created, one per sound played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        sendFrom(bob, "alice", "ping");
        assertEquals(1, players.size());
        assertEquals(1, host.events("onReceiveMessage").size());
    }

    @Test
    public void sessionsListAndDelete() throws Exception {
        // No bob session exists yet, so deleting it answers false.
        assertEquals(false, call("deleteRecentSession", "bob"));
        sendFrom(bob, "alice", "one");
        JSONArray sessions = JSON.parseArray((String) call("getAllSessions"));
        assertEquals("bob", sessions.getJSONObject(0).getString("contactId"));
        assertEquals("one", sessions.getJSONObject(0).getString("content"));
        assertEquals(1, sessions.getJSONObject(0).getIntValue("unreadCount"));
        // Team 1001's session, which starts with its join notifications, sorts after the newer bob
        // session.
        assertEquals("1001", sessions.getJSONObject(1).getString("contactId"));
        assertEquals(true, call("deleteRecentSession", "bob"));
        assertEquals("1001", JSON.parseArray((String) call("getAllSessions")).getJSONObject(0).getString("contactId"));
    }

    @Test
    public void unreadCountsSetAndClearTheBadge() throws Exception {
        // Gives the badge broadcasts a launcher activity and a receiver to reach, as on a device.
        launcherWithBadges();
        sendFrom(bob, "alice", "one");
        sendFrom(bob, "alice", "two");
        // Three unread messages from two senders: two from Bob, one from Carol.
        sendFrom(login("carol"), "alice", "three");
        assertEquals(3, call("allUnreadCount"));
        assertEquals(3, lastBadge());
        host.call("NimPlugin", "markAllMessagesReadInSession", "bob");
        assertEquals(0, lastBadge());
        // Clearing Bob's session leaves Carol's single unread message.
        assertEquals(1, call("allUnreadCount"));
        host.call("NimPlugin", "markAllMessagesRead");
        assertEquals(0, lastBadge());
        assertEquals(0, call("allUnreadCount"));
    }

    /** The app's launcher entry and a home screen that shows badges, as on a device. */
    private void launcherWithBadges() {
        ComponentName main = new ComponentName(app, "com.quatatix.ydyx.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // The receiver sits in a separate home-screen package and listens for BADGE_COUNT_UPDATE.
        ComponentName badges = new ComponentName("home.launcher", "home.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(badges);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    private int lastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertTrue(!sent.isEmpty());
        // Reads badge_count from the newest broadcast; -1 means that broadcast carried no count.
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }

    @Test
    public void historyPagesBackwardsAndResetRestarts() throws Exception {
        for (int i = 1; i <= 5; i++) {
            // Even texts come from Alice through the plugin and odd ones from Bob, so the session
            // mixes both directions: m1 Bob, m2 Alice, up to m5 Bob.
            if (i % 2 == 0) send("NIMSessionTypeP2P", "account", "bob", "type", "NIMMessageTypeText", "text", "m" + i);
            else sendFrom(bob, "alice", "m" + i);
        }
        // Pages come newest first, and each fetch, local or not, continues from where the previous
        // page stopped.
        assertEquals("[m5, m4]", texts(call("fetchLocalMessageHistory", "NIMSessionTypeP2P", "bob", 2)));
        assertEquals("[m3, m2]", texts(call("fetchMessageHistory", "NIMSessionTypeP2P", "bob", 2)));
        // Only m1 is left for this page of 2.
        assertEquals("[m1]", texts(call("fetchMessageHistory", "NIMSessionTypeP2P", "bob", 2)));
        host.call("NimPlugin", "resetMessage");
        // After resetMessage, paging starts again from the newest message, m5.
        assertEquals("[m5, m4, m3]", texts(call("fetchMessageHistory", "NIMSessionTypeP2P", "bob", 3)));
    }

    private static String texts(Object json) {
        List<String> out = new ArrayList<>();
        for (Object m : JSON.parseArray((String) json)) out.add(((JSONObject) m).getString("content"));
        return out.toString();
    }

    @Test
    public void teamNotificationsBecomeInviteModels() throws Exception {
        // The team's history holds only the notifications built when the server loads the team: an
        // invite for each non-owner, then a manager naming, here listed newest first.
        JSONArray history = JSON.parseArray((String) call("fetchMessageHistory", "NIMSessionTypeTeam", "1001", 10));
        List<String> contents = new ArrayList<>();
        // Each notification is turned into an attachment whose content names its target by display
        // name.
        for (Object m : history) contents.add(((JSONObject) m).getJSONObject("attachment").getString("content"));
        assertEquals("[{\"addManagerName\":\"Bob\"}, {\"inviteName\":\"Carol\"}, {\"inviteName\":\"Bob\"}]", contents.toString());
        JSONArray local = JSON.parseArray((String) call("fetchLocalMessageHistory", "NIMSessionTypeTeam", "1001", 1));
        // A local page of 1 returns the newest entry, the manager naming.
        assertEquals("{\"addManagerName\":\"Bob\"}", local.getJSONObject(0).getJSONObject("attachment").getString("content"));
    }

    @Test
    public void teamsMembersAndDismiss() throws Exception {
        JSONArray teams = JSON.parseArray((String) call("allMyTeams"));
        assertEquals(1, teams.size());
        assertEquals("项目组", teams.getJSONObject(0).getString("name"));
        JSONArray members = JSON.parseArray((String) call("fetchTeamMembers", "1001"));
        // Member types follow the team's member order, owner first.
        assertEquals("[Owner, Manager, Normal]", members.stream().map(m -> ((JSONObject) m).getString("type")).toList().toString());
        assertEquals(false, call("dismissTeam", "1002"));
        assertEquals(true, call("dismissTeam", "1001"));
        // After the dismiss, both queries answer an empty JSON array string.
        assertEquals("[]", call("allMyTeams"));
        assertEquals("[]", call("fetchTeamMembers", "1001"));
    }

    @Test
    public void getUsersInfoListsTheKnownOnes() throws Exception {
        // Accounts without a profile are dropped; the rest keep the order of the comma list.
        JSONArray users = JSON.parseArray((String) call("getUsersInfo", "bob,carol,nobody"));
        assertEquals(2, users.size());
        assertEquals("Bob", users.getJSONObject(0).getString("name"));
        assertEquals("carol", users.getJSONObject(1).getString("account"));
    }

    @Test
    public void chatWithAvPlacesTheCall() throws Exception {
        host.call("NimPlugin", "chatWithAV", "bob", "alice", "audio");
        // AVChatKit records account, display name, call type and source; an audio call gives type
        // 1 with source 1.
        assertArrayEquals(new Object[]{"alice", "bob", 1, 1}, AVChatKit.lastCall);
        host.call("NimPlugin", "chatWithAV", "bob", "alice", "video");
        // A video call gives type 2.
        assertEquals(2, AVChatKit.lastCall[2]);
    }
}
