/*
 * Bridges the NIM instant-messaging SDK to React Native JavaScript. The constructor registers
 * three SDK observers, for incoming messages, online status and revocations, and each turns its
 * event into a device event for JS; onCatalystInstanceDestroy unregisters the same observer
 * instances. The other methods are called from JS, and most of them answer through a Callback,
 * often with a fastjson JSON string. Instance fields and a static message cache hold state between
 * calls: history fetches and shared forwards fill messagesList, which resend, revoke and forward
 * search by id. getAllSessions fills the contact list that deleteRecentSession searches, so the
 * fetch methods must run before the methods that look things up.
 */
package com.quatatix.ydyx.Classes.NimPlugin;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beefe.picker.util.MIUIUtils;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.quatatix.ydyx.Classes.NimPlugin.custom_model.CustomAttachParser;
import com.quatatix.ydyx.Classes.NimPlugin.model.InviteModel;
import com.quatatix.ydyx.Classes.NimPlugin.utils.NimMessageUtils;
import com.quatatix.ydyx.R;
import com.heytap.mcssdk.PushManager;
import com.netease.nim.avchatkit.AVChatKit;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NimPlugin extends ReactContextBaseJavaModule {

    /**
     * Context this module receives, used to emit JS events, reach system services and pass to
     * badge and call helpers.
     */
    private ReactApplicationContext reactContext;
    /**
     * Static and public, so every instance and outside code share one cache. History fetches and
     * successful share-forwards append to it. resentMsg, revokeMessage, createForwardMessage and
     * taskShareForwardMessage scan it in order and take the first match.
     */
    public static List<IMMessage> messagesList = new ArrayList<>();
    /**
     * Last result of getAllSessions, possibly null; deleteRecentSession can only find contacts
     * stored here.
     */
    private List<RecentContact> recentContacts = new ArrayList<>();
    /**
     * Paging anchor for fetchMessageHistory: each remote or local fetch sets it to the last
     * message of the returned page, and resetMessage clears it so the next remote fetch starts
     * again from the current time.
     */
    private IMMessage message;
    /**
     * Held so the previous player can be released before a new one is created for each incoming
     * batch.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The three observers are kept in fields because the SDK unregisters by instance, and
     * onCatalystInstanceDestroy must pass the same objects it registered.
     */
    private Observer<List<IMMessage>> messageObserver;
    private Observer<StatusCode> onlineStatusObserver;
    private Observer<RevokeMsgNotification> revokeMessageObserver;

    /**
     * Registers all observers as soon as the module is built, so events can reach JS before any
     * login call. Each registration passes true to subscribe, and onCatalystInstanceDestroy
     * repeats it with false.
     */
    public NimPlugin(ReactApplicationContext reactContext) {
        super(reactContext);
        Log.e("TAG", "网易云信插件初始化");
        this.reactContext = reactContext;

        //-----注册网络会话消息接收监听-----//
        messageObserver = new Observer<List<IMMessage>>() {
            @Override
            public void onEvent(List<IMMessage> imMessages) {
                // The alert sound plays only when isAppForeground reports that the app is not in
                // the foreground. Both events then carry the same JSON array for the whole
                // received batch, one serialization per event.
                Log.e("TAG", "接收到消息了");
                // 通知JS端，收到新的消息处理
                if (!isAppForeground(reactContext)) {

                    Log.e("TAG", "播放消息音乐");
                    //播放消息提示音
                    playMessageVoice();

                }

                //给前端发送消息
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onReceiveMessage", JSON.toJSONString(imMessages));

                //给前端发送session消息
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onSessionUpdate", JSON.toJSONString(imMessages));
            }
        };
        //给消息添加监听
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(messageObserver, true);

        //注册在线状态的监听
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(
                onlineStatusObserver = new Observer<StatusCode>() {
                    // Only statuses that won't log in again by themselves, such as a kick, reach
                    // JS, as "onKick" with a null payload. Other status changes are dropped here;
                    // JS can poll them through StatusCode.
                    @Override
                    public void onEvent(StatusCode status) {
                        // 被踢出，不会再自动登录
                        if (status.wontAutoLogin()) {
                            Log.e("TAG", "被踢了");
                            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                    .emit("onKick", null);
                        }
                    }
                }, true);


        //-----注册消息撤回的监听-----//
        revokeMessageObserver = new Observer<RevokeMsgNotification>() {
            // JS gets only the uuid of the revoked message, which it can match against the uuids
            // in lists it got earlier.
            @Override
            public void onEvent(RevokeMsgNotification revokeMsgNotification) {
                // 通知JS端被撤回消息的uuid
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onRevokeMessage", revokeMsgNotification.getMessage().getUuid());
            }
        };
        //给撤回通知添加监听
        NIMClient.getService(MsgServiceObserve.class).observeRevokeMessage(revokeMessageObserver, true);

    }

    /**
     * Logs in asynchronously with the given account, token and app key. The callback runs once,
     * with true on success, or false on failure or on an exception.
     */
    @ReactMethod
    public void nimLogin(final String user, String token, String key, final Callback callback) {
        Log.e("TAG", "开始登录  account:" + user + "  appKey:" + key);
        // Runs before the login request, so the account is stored even when the login later fails.
        DemoCache.setAccount(user);
        // 创建用户信息对象
        LoginInfo info = new LoginInfo(user, token, key);
        // 发起异步登录请求
        NIMClient.getService(AuthService.class).login(info).setCallback(new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                Log.e("TAG", "登录成功");
                callback.invoke(true);
            }

            @Override
            public void onFailed(int code) {
                Log.e("TAG", "登录失败" + code);
                callback.invoke(false);
            }

            @Override
            public void onException(Throwable throwable) {
                throwable.printStackTrace();
                Log.e("TAG", "登录失败");
                callback.invoke(false);
            }
        });
    }

    /**
     * Queries the SDK's recent sessions and caches the list for deleteRecentSession. JS always
     * gets a JSON array, "[]" when the result is null.
     */
    @ReactMethod
    public void getAllSessions(final Callback callback) {

        NIMClient.getService(MsgService.class).queryRecentContacts().setCallback(new RequestCallbackWrapper<List<RecentContact>>() {
            @Override
            public void onResult(int code, List<RecentContact> recentContacts, Throwable throwable) {

                // The raw result is stored even when it is null; deleteRecentSession checks for
                // null before it loops.
                NimPlugin.this.recentContacts = recentContacts;
                if (recentContacts == null) {
                    callback.invoke(JSON.toJSONString(new ArrayList(0)));
                } else {
                    callback.invoke(JSON.toJSONString(recentContacts));
                }

                // The result code is not checked. Any throwable is only printed, after the
                // callback has already run.
                if (throwable != null) throwable.printStackTrace();
            }
        });

    }

    /**
     * Takes a comma-separated account list, fetches those users' profiles and returns them as a
     * JSON array.
     */
    @ReactMethod
    public void getUsersInfo(String userIds, final Callback callback) {

        // For example "a1,b2" becomes ["a1","b2"], while an empty string becomes a one-element
        // list holding "".
        List<String> accounts = Arrays.asList(userIds.split(","));

        NIMClient.getService(UserService.class)
                .fetchUserInfo(accounts)
                .setCallback(new RequestCallback<List<NimUserInfo>>() {
                    @Override
                    public void onSuccess(List<NimUserInfo> param) {

                        callback.invoke(JSON.toJSONString(param));

                    }

                    @Override
                    public void onFailed(int code) {

                        // Failure and exception both return "[]", so JS cannot tell an error from
                        // a fetch that found no users.
                        callback.invoke(JSON.toJSONString(new ArrayList(0)));
                    }

                    @Override
                    public void onException(Throwable exception) {
                        callback.invoke(JSON.toJSONString(new ArrayList(0)));
                    }
                });

    }

    /**
     * Clears every unread count in the SDK and removes the launcher badge count through
     * ShortcutBadger.
     */
    @ReactMethod
    public void markAllMessagesRead() {
        NIMClient.getService(MsgService.class).clearAllUnreadCount();
        ShortcutBadger.removeCount(reactContext);
    }

    /**
     * No session type is passed in, so the unread count is cleared for the id both as a P2P and as
     * a Team session. The whole launcher badge is removed afterwards, not just this session's
     * share.
     */
    @ReactMethod
    public void markAllMessagesReadInSession(final String session) {
        NIMClient.getService(MsgService.class).clearUnreadCount(session, SessionTypeEnum.P2P);
        NIMClient.getService(MsgService.class).clearUnreadCount(session, SessionTypeEnum.Team);

        ShortcutBadger.removeCount(reactContext);
    }

    /**
     * Call this when leaving or switching a conversation. Otherwise the next fetchMessageHistory
     * pages from the anchor left by the previous one, which may belong to another session.
     */
    @ReactMethod
    public void resetMessage() {
        message = null;
    }

    /**
     * Only logs out of the SDK; messagesList, recentContacts and the paging anchor keep their
     * contents.
     */
    @ReactMethod
    public void loginOut() {
        NIMClient.getService(AuthService.class).logout();
    }

    /**
     * Reads the total unread count at once and pushes the same number to the launcher badge and to
     * JS; with 7 unread, the badge shows 7 and callback gets 7.
     */
    @ReactMethod
    public void allUnreadCount(final Callback callback) {
        int unreadCounts = NIMClient.getService(MsgService.class).getTotalUnreadCount();
        ShortcutBadger.applyCount(reactContext, unreadCounts);
        callback.invoke(unreadCounts);
    }

    /**
     * Reads the JS message map, filling each missing key with a default ("" for strings, 0 for
     * numbers, "0" for messageFlag, false for resend), then passes everything to
     * NimMessageUtils.sendMessage with the callback.
     */
    @ReactMethod
    public void sendMessage(final String sessionType, ReadableMap dict, Callback callback) {


        try {
            // The key read is "resent", so JS must use that spelling to mark a resend.
            boolean resend = dict.hasKey("resent") && dict.getBoolean("resent");
            String account = dict.hasKey("account") ? dict.getString("account") : "";
            String messageType = dict.hasKey("type") ? dict.getString("type") : "";
            String url = dict.hasKey("path") ? dict.getString("path") : "";
            String text = dict.hasKey("text") ? dict.getString("text") : "";
            int duration = dict.hasKey("duration") ? dict.getInt("duration") : 0;
            String customAttachment = dict.hasKey("content") ? dict.getString("content") : "";
            String messageFlag = dict.hasKey("messageFlag") ? dict.getString("messageFlag") : "0";
            int videoWidth = dict.hasKey("videoWidth") ? dict.getInt("videoWidth") : 0;
            int videoHeight = dict.hasKey("videoHeight") ? dict.getInt("videoHeight") : 0;
            String fileName = dict.hasKey("fileName") ? dict.getString("fileName") : "";
            // One argument carries the payload by type: text for "NIMMessageTypeText", content for
            // "NIMMessageTypeCustom", and path for any other type. A text message
            // {type:"NIMMessageTypeText", text:"hi"} passes "hi".
            String path = messageType.equals("NIMMessageTypeText") ? text : messageType.equals("NIMMessageTypeCustom") ? customAttachment : url;

            NimMessageUtils.sendMessage(resend, sessionType, account, messageType, duration, messageFlag, path, videoWidth, videoHeight, fileName, callback);
        } catch (RuntimeException e) {
            e.printStackTrace();
            callback.invoke(false);
        }
    }

    /**
     * Finds a cached message by the "messageFlag" in its local extension and sends it again with
     * the resend flag true. Success invokes the callback with no arguments, failure with false.
     */
    @ReactMethod
    public void resentMsg(String messageId, final Callback callback) {
        for (int i = 0; i < messagesList.size(); i++) {
            // Only messages that have a local extension are compared, and the flag is compared as
            // a string; the loop stops at the first match.
            if (messagesList.get(i).getLocalExtension() != null && messagesList.get(i).getLocalExtension().get("messageFlag").toString().equals(messageId)) {

                //发送信息
                NIMClient.getService(MsgService.class)
                        .sendMessage(messagesList.get(i), true)
                        .setCallback(new RequestCallbackWrapper<Void>() {
                            @Override
                            public void onResult(int code, Void aVoid, Throwable throwable) {
                                if (code == ResponseCode.RES_SUCCESS) {
                                    callback.invoke();
                                } else {
                                    callback.invoke(false);
                                }
                            }
                        });
                break;
            }
        }
    }

    /**
     * Pulls an older page of history from the server, rewrites two kinds of team notification into
     * custom attachments, adds the page to messagesList and returns it as JSON.
     */
    @ReactMethod
    public void fetchMessageHistory(String type, String target, int size, final Callback callback) {
        long time = System.currentTimeMillis();
        // With no stored anchor, an empty message at the current time stands in for the session.
        // "NIMSessionTypeTeam" selects Team, and any other type string selects P2P.
        IMMessage anchor = this.message != null ? this.message : MessageBuilder.createEmptyMessage(target, type.equals("NIMSessionTypeTeam") ? SessionTypeEnum.Team : SessionTypeEnum.P2P, time);
        NIMClient.getService(MsgService.class)
                .pullMessageHistoryEx(anchor, 0, size, QueryDirectionEnum.QUERY_OLD, false)
                .setCallback(new RequestCallback<List<IMMessage>>() {
                    @Override
                    public void onSuccess(List<IMMessage> messages) {
                        //设置新消息 message
                        if (messages.size() > 0) {
                            // Storing the last message of the page makes the next call continue
                            // past this page, until resetMessage clears it.
                            NimPlugin.this.message = messages.get(messages.size() - 1);
                        }
                        //对数据进行转换
                        List<IMMessage> newMessage = new ArrayList<>();
                        for (int i = 0; i < messages.size(); i++) {
                            //替换消息对象，替换成我们自己的消息
                            if (messages.get(i).getMsgType() == MsgTypeEnum.notification) {
                                // Notifications that add a team manager or invite members get a
                                // CustomAttachParser attachment built from an InviteModel. Only
                                // one of its two name fields is set, depending on which kind it
                                // is.
                                NotificationAttachment notification = (NotificationAttachment) messages.get(i).getAttachment();
                                if (notification.getType() == NotificationType.AddTeamManager) {
                                    MemberChangeAttachment memberChange = (MemberChangeAttachment) messages.get(i).getAttachment();
                                    // Only the first target account is named; the local user cache
                                    // gives the display name, or the account id when the user
                                    // isn't cached. An invite of ["u1","u2"] names u1 alone.
                                    NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(
                                            memberChange.getTargets().get(0));
                                    InviteModel model = new InviteModel();
                                    model.addManagerName = userInfo != null ? userInfo.getName() : memberChange.getTargets().get(0);
                                    //重新转换自己的消息
                                    CustomAttachParser parser = new CustomAttachParser();
                                    MsgAttachment attachment = parser.parse(JSON.toJSONString(model));
                                    messages.get(i).setAttachment(attachment);
                                } else if (notification.getType() == NotificationType.InviteMember) {

                                    MemberChangeAttachment memberChange = (MemberChangeAttachment) messages.get(i).getAttachment();
                                    NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(
                                            memberChange.getTargets().get(0));
                                    InviteModel model = new InviteModel();
                                    model.inviteName = userInfo != null ? userInfo.getName() : memberChange.getTargets().get(0);
                                    //重新转换自己的消息
                                    CustomAttachParser parser = new CustomAttachParser();
                                    MsgAttachment attachment = parser.parse(JSON.toJSONString(model));
                                    messages.get(i).setAttachment(attachment);

                                }

                            }
                            // Every message is kept, rewritten or not, so the page keeps its size
                            // and order.
                            newMessage.add(messages.get(i));
                        }
                        //记录最新的消息记录
                        NimPlugin.messagesList.addAll(newMessage);
                        // Each page is appended to the shared cache with no de-duplication, so
                        // fetching a page twice stores its messages twice; the lookups still stop
                        // at the first match.
                        callback.invoke(JSON.toJSONString(newMessage));
                    }

                    @Override
                    public void onFailed(int code) {
                        // Failure and exception both answer "[]" and log; the paging anchor stays
                        // as it was.
                        callback.invoke(JSON.toJSONString(new ArrayList()));
                        Log.e("TAG", "报错了");

                    }

                    @Override
                    public void onException(Throwable throwable) {
                        callback.invoke(JSON.toJSONString(new ArrayList()));
                        Log.e("TAG", "报错了2");
                        throwable.printStackTrace();
                    }
                });

    }

    /**
     * Reads history from the local database, not the server, with the same notification rewriting
     * and caching as fetchMessageHistory.
     */
    @ReactMethod
    public void fetchLocalMessageHistory(String type, String target, int size, final Callback callback) {
        long time = System.currentTimeMillis();
        // The anchor is always built fresh at the current time, so each call returns the newest
        // page; the stored anchor is never read here.
        IMMessage anchor = MessageBuilder.createEmptyMessage(target, type.equals("NIMSessionTypeTeam") ? SessionTypeEnum.Team : SessionTypeEnum.P2P, time);
        NIMClient.getService(MsgService.class)
                .queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, size, false)
                .setCallback(new RequestCallback<List<IMMessage>>() {
                    @Override
                    public void onSuccess(List<IMMessage> messages) {
                        //设置新消息 message
                        if (messages.size() > 0) {
                            // This still overwrites the shared anchor, so a later
                            // fetchMessageHistory continues from the end of this local page.
                            NimPlugin.this.message = messages.get(messages.size() - 1);
                        }
                        //对数据进行转换
                        List<IMMessage> newMessage = new ArrayList<>();
                        for (int i = 0; i < messages.size(); i++) {
                            //替换消息对象，替换成我们自己的消息
                            if (messages.get(i).getMsgType() == MsgTypeEnum.notification) {
                                // Same rewrite as in fetchMessageHistory: the first target's
                                // cached name, or its account id, goes into the matching
                                // InviteModel field.
                                NotificationAttachment notification = (NotificationAttachment) messages.get(i).getAttachment();
                                if (notification.getType() == NotificationType.AddTeamManager) {
                                    MemberChangeAttachment memberChange = (MemberChangeAttachment) messages.get(i).getAttachment();
                                    NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(
                                            memberChange.getTargets().get(0));
                                    InviteModel model = new InviteModel();
                                    model.addManagerName = userInfo != null ? userInfo.getName() : memberChange.getTargets().get(0);
                                    //重新转换自己的消息
                                    CustomAttachParser parser = new CustomAttachParser();
                                    MsgAttachment attachment = parser.parse(JSON.toJSONString(model));
                                    messages.get(i).setAttachment(attachment);
                                } else if (notification.getType() == NotificationType.InviteMember) {

                                    MemberChangeAttachment memberChange = (MemberChangeAttachment) messages.get(i).getAttachment();
                                    NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(
                                            memberChange.getTargets().get(0));
                                    InviteModel model = new InviteModel();
                                    model.inviteName = userInfo != null ? userInfo.getName() : memberChange.getTargets().get(0);
                                    //重新转换自己的消息
                                    CustomAttachParser parser = new CustomAttachParser();
                                    MsgAttachment attachment = parser.parse(JSON.toJSONString(model));
                                    messages.get(i).setAttachment(attachment);

                                }

                            }
                            newMessage.add(messages.get(i));
                        }
                        //清空缓存
                        messages.clear();
                        //记录最新的消息记录
                        NimPlugin.messagesList.addAll(newMessage);
                        // newMessage still holds the message objects after the source list was
                        // cleared, so both the cache and the JSON reply are complete.
                        callback.invoke(JSON.toJSONString(newMessage));
                    }

                    @Override
                    public void onFailed(int code) {
                        callback.invoke(JSON.toJSONString(new ArrayList()));
                        Log.e("TAG", "报错了");

                    }

                    @Override
                    public void onException(Throwable throwable) {
                        callback.invoke(JSON.toJSONString(new ArrayList()));
                        Log.e("TAG", "报错了2");
                        throwable.printStackTrace();
                    }
                });

    }

    //删除会话
    @ReactMethod
    public void deleteRecentSession(String sessionId, final Callback callback) {
        // Looks the session up only in the list cached by getAllSessions, by contact id, so
        // getAllSessions must have run first.
        RecentContact recentContact = null;
        //找到需要删除的会话
        for (int i = 0; this.recentContacts != null && i < this.recentContacts.size(); i++) {
            if (this.recentContacts.get(i).getContactId().equals(sessionId)) {
                recentContact = this.recentContacts.get(i);
                break;
            }
        }
        // Unknown ids, or an empty or null cache, answer false and nothing is deleted.
        if (recentContact == null) {
            callback.invoke(false);
            return;
        }
        NIMClient.getService(MsgService.class).deleteRecentContact(recentContact);
        // Answers true right after the delete call, without waiting for any SDK result.
        callback.invoke(true);
    }

    /**
     * Starts an outgoing call from currentAccountId to accountId; "audio" gives an audio call and
     * any other type string gives a video call.
     */
    @ReactMethod
    public void chatWithAV(String accountId, String currentAccountId, String type) {
        AVChatType avChatType = type.equals("audio") ? AVChatType.AUDIO : AVChatType.VIDEO;
        AVChatKit.outgoingCall(reactContext, currentAccountId, accountId, avChatType.getValue(), 1);
    }

    /**
     * Returns the user's teams as a JSON array; a null or empty result gives "[]", and the result
     * code is not checked.
     */
    @ReactMethod
    public void allMyTeams(final Callback callback) {
        NIMClient.getService(TeamService.class).queryTeamList()
                .setCallback(new RequestCallbackWrapper<List<Team>>() {
                    @Override
                    public void onResult(int code, List<Team> result, Throwable exception) {
                        if (result == null || result.isEmpty()) {
                            callback.invoke(JSON.toJSONString(new ArrayList(0)));
                        } else {
                            callback.invoke(JSON.toJSONString(result));
                        }
                    }
                });
    }

    /**
     * Returns the members of one team as a JSON array, with "[]" for a null or empty result.
     */
    @ReactMethod
    public void fetchTeamMembers(String teamId, final Callback callback) {
        NIMClient.getService(TeamService.class).queryMemberList(teamId)
                .setCallback(new RequestCallbackWrapper<List<TeamMember>>() {
                    @Override
                    public void onResult(int code, List<TeamMember> result, Throwable exception) {
                        if (result == null || result.isEmpty()) {
                            callback.invoke(JSON.toJSONString(new ArrayList(0)));
                        } else {
                            callback.invoke(JSON.toJSONString(result));
                        }

                    }
                });
    }

    /**
     * Dismisses the team and answers true only when the result code is success.
     */
    @ReactMethod
    public void dismissTeam(String id, final Callback callback) {
        NIMClient.getService(TeamService.class).dismissTeam(id).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void aVoid, Throwable throwable) {
                Log.e("TAG", "解散群" + code);
                callback.invoke(code == ResponseCode.RES_SUCCESS);
            }
        });
    }

    /**
     * Gives JS the SDK's current status as the string of its numeric value, or "0" when the SDK
     * reports no status.
     */
    @ReactMethod
    public void StatusCode(final Callback callback) {
        StatusCode statusCode = NIMClient.getStatus();
        if (statusCode != null) {
            callback.invoke(String.valueOf(statusCode.getValue()));
        } else {
            callback.invoke("0");
        }
    }

    /**
     * Finds a cached message by uuid, or else by the messageFlag in its local extension, and asks
     * the SDK to revoke it. JS gets no arguments on success and a message string otherwise.
     */
    @ReactMethod
    public void revokeMessage(String id, final Callback callback) {
        IMMessage imMessage = null;
        for (int i = 0; i < messagesList.size(); i++) {
            // A message matches either by server uuid or by local flag, so a message sent from
            // this device can be found before JS has learned its uuid.
            if (id.equals(messagesList.get(i).getUuid()) || (messagesList.get(i).getLocalExtension() != null && id.equals(messagesList.get(i).getLocalExtension().get("messageFlag")))) {
                imMessage = messagesList.get(i);
                break;
            }
        }
        if (imMessage == null) {
            callback.invoke("撤回失败");
            return;
        }
        NIMClient.getService(MsgService.class).revokeMessage(imMessage, "", null, false).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void aVoid, Throwable throwable) {
                Log.e("TAg", "消息撤回" + code);
                // Result code 508 has its own reply string; any other failure shares the generic
                // one.
                if (code == 508) {
                    callback.invoke("超过期限");
                } else if (code == ResponseCode.RES_SUCCESS) {
                    callback.invoke();
                } else {
                    callback.invoke("撤回失败");
                }
            }
        });
    }

    /**
     * Looks up a cached message like revokeMessage does and sends a forwarded copy to another
     * account or team, answering true or false.
     */
    @ReactMethod
    public void createForwardMessage(String id, String forwardAccountId, String forwardSessionType, final Callback callback) {
        Log.e("TAG", "转发消息" + id + "==" + forwardAccountId + forwardSessionType);
        SessionTypeEnum type = SessionTypeEnum.P2P;
        // Only "NIMSessionTypeTeam" forwards to a team; any other value forwards to a P2P session.
        if (forwardSessionType.equals("NIMSessionTypeTeam")) {
            type = SessionTypeEnum.Team;
        }
        IMMessage imMessage = null;
        for (int i = 0; i < messagesList.size(); i++) {
            if (id.equals(messagesList.get(i).getUuid()) || (messagesList.get(i).getLocalExtension() != null && id.equals(messagesList.get(i).getLocalExtension().get("messageFlag")))) {
                imMessage = messagesList.get(i);
                break;
            }
        }
        if (imMessage == null) {
            callback.invoke(false);
            return;
        }
        // The SDK builds the copy for the new target, and the original cached message is left
        // unchanged.
        IMMessage message = MessageBuilder.createForwardMessage(imMessage, forwardAccountId, type);

        NIMClient.getService(MsgService.class)
                .sendMessage(message, false)
                .setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        Log.e("TAG", "消息转发成功");
                        callback.invoke(true);
                    }

                    @Override
                    public void onFailed(int code) {
                        Log.e("TAG", "消息转发失败");
                        callback.invoke(false);

                    }

                    @Override
                    public void onException(Throwable exception) {
                        Log.e("TAG", "消息转发失败");
                        callback.invoke(false);
                    }
                });


    }

    /**
     * Sends a new custom message built from a cached message's attachment plus the sharer's
     * account id and name. On success JS gets the message as JSON.
     */
    @ReactMethod
    public void taskShareForwardMessage(String id, String shareAccountId, String shareName, String forwardAccountId, final String forwardSessionType, final Callback callback) {
        Log.e("TAG", "转发消息" + id + "==" + forwardAccountId + forwardSessionType);
        SessionTypeEnum type = SessionTypeEnum.P2P;
        if (forwardSessionType.equals("NIMSessionTypeTeam")) {
            type = SessionTypeEnum.Team;
        }
        IMMessage imMessage = null;
        for (int i = 0; i < messagesList.size(); i++) {
            if (id.equals(messagesList.get(i).getUuid()) || (messagesList.get(i).getLocalExtension() != null && id.equals(messagesList.get(i).getLocalExtension().get("messageFlag")))) {
                imMessage = messagesList.get(i);
                break;
            }
        }
        if (imMessage == null) {
            return;
        }

        //构造消息内容
        JSONObject attachStr = JSON.parseObject(imMessage.getAttachStr());
        // These two keys are added to the parsed attachment JSON and overwrite any existing keys
        // with the same names.
        attachStr.put("shareAccountId", shareAccountId);
        attachStr.put("shareName", shareName);
        // The attachment goes back through CustomAttachParser, so the copy has the same custom
        // attachment type as the original.
        final IMMessage messageTmp = MessageBuilder.createCustomMessage(forwardAccountId, type, null, new CustomAttachParser().parse(attachStr.toJSONString()));
        //发送信息
        NIMClient.getService(MsgService.class)
                .sendMessage(messageTmp, false)
                .setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        // 成功发送后记录该消息
                        messagesList.add(messageTmp);
                        // The sent message is cached first, so JS can revoke or forward it by the
                        // uuid in the returned JSON.
                        callback.invoke(JSON.toJSONString(messageTmp));
                    }

                    @Override
                    public void onFailed(int code) {
                        callback.invoke(false);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        exception.printStackTrace();
                        callback.invoke(false);
                    }
                });


    }

    /**
     * Sets the app icon badge with a vendor-specific mechanism, tried in a fixed order of device
     * checks; a device that passes an earlier check never reaches a later branch.
     */
    private void setBadge(int badgeNumber) {
        if (canHuaWeiPush()) {
            // Negative counts are clamped, so -3 becomes 0 before it is sent.
            badgeNumber = badgeNumber < 0 ? 0 : badgeNumber;
            try {
                Bundle extra = new Bundle();
                extra.putString("package", reactContext.getPackageName());
                String launchClassName = reactContext.getPackageManager().getLaunchIntentForPackage(reactContext.getPackageName()).getComponent().getClassName();
                extra.putString("class", launchClassName);
                extra.putInt("badgenumber", badgeNumber);
                Uri uri = Uri.parse("content://com.huawei.android.launcher.settings/badge/");
                reactContext.getContentResolver().call(uri, "change_badge", null, extra);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Build.BRAND.contains("Meizu")) {

        } else if (PushManager.isSupportPush(reactContext)) {
            //oppo
            try {
                // In this branch 0 becomes -1 before it is sent, and a positive count is sent as
                // it is.
                if (badgeNumber == 0) {
                    badgeNumber = -1;
                }
                Intent intent = new Intent("com.oppo.unsettledevent");
                intent.putExtra("pakeageName", reactContext.getPackageName());
                intent.putExtra("number", badgeNumber);
                intent.putExtra("upgradeNumber", badgeNumber);
                // The broadcast is sent only when a receiver can handle it; otherwise the count
                // goes to a content provider call, and errors from that call are printed and
                // ignored.
                if (canResolveBroadcast(reactContext, intent)) {
                    reactContext.sendBroadcast(intent);
                } else {
                    try {
                        Bundle extra = new Bundle();
                        int badgeCount = badgeNumber;
                        extra.putInt("app_badge_count", badgeCount);
                        reactContext.getContentResolver().call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, extra);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (Build.BRAND.contains("vivo")) {
            try {
                Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
                intent.putExtra("packageName", reactContext.getPackageName());
                intent.putExtra("className", reactContext.getPackageManager().getLaunchIntentForPackage(reactContext.getPackageName()).getComponent().getClassName());
                intent.putExtra("notificationNum", badgeNumber);
                reactContext.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (MIUIUtils.isMIUI()) {
            //小米
            try {
                Object miuiNotification = MsgTypeEnum.notification.getClass().getDeclaredField("extraNotification").get(MsgTypeEnum.notification);
                Method method = miuiNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(miuiNotification, badgeNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a system property by reflection. It is true only when the value parses to an integer
     * above 5, so "9" gives true and "5" gives false; a missing or non-numeric value throws and
     * gives false.
     */
    private Boolean canHuaWeiPush() {
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getDeclaredMethod("get", String.class);
            String emuiVersion = (String) get.invoke(SystemProperties, "ro.build.hw_emui_api_level");
            if (Integer.parseInt(emuiVersion) > 5.0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * True when at least one broadcast receiver on the device matches the intent, so a broadcast
     * would reach something.
     */
    public static boolean canResolveBroadcast(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        return receivers != null && receivers.size() > 0;
    }

    /**
     * Posts a notification with fixed title and text, whose tap intent targets no component. The
     * fixed id 12 makes each call replace the previous notification instead of adding another.
     */
    private void showNotification() {
        //创建NotificationManager
        NotificationManager manager;
        Notification notification;
        manager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(reactContext);
        builder.setContentTitle(reactContext.getString(R.string.app_name)).setSmallIcon(R.drawable.logo)
                .setContentText("通知内容");
        PendingIntent pendingIntent = PendingIntent.getActivity(reactContext, 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setFullScreenIntent(pendingIntent, false);
        }
        notification = builder.build();
        manager.notify(12, notification);
    }

    /**
     * Releases the previous player before creating the next, so at most one player holds the sound
     * resource. Failures, including a null from MediaPlayer.create, are printed and ignored.
     */
    private void playMessageVoice() {
        try {
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(reactContext, R.raw.message);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Scans running processes for one whose name equals the package name and whose importance is
     * IMPORTANCE_FOREGROUND. A null process list counts as background, so the message sound still
     * plays.
     */
    private static boolean isAppForeground(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = mActivityManager.getRunningAppProcesses();
        if (runningAppProcessInfoList == null) {
            Log.d("runningAppProcess:", "runningAppProcessInfoList is null!");
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfoList) {
            if (appProcess.processName.equals(context.getPackageName())
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs when the React instance is torn down and unsubscribes the three observers from the
     * constructor, so the SDK stops calling into a dead bridge context.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(messageObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeRevokeMessage(revokeMessageObserver, false);
    }

    /**
     * Name under which JavaScript finds this module, as NativeModules.NimPlugin.
     */
    @Nonnull
    @Override
    public String getName() {
        return "NimPlugin";
    }
}
