package com.netease.nimlib.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the NetEase NIM SDK and its IM server (neither can be had here), with the NIMClient, services and
 * models in com.netease.nimlib.sdk.* that the app calls. Accounts with their login tokens, user profiles, teams and
 * their members come from nim-data.json (stubs' resources); a team's history starts with the notifications of its
 * members joining and its managers being named. Messages, recent contacts and unread counts are kept in memory per
 * account (standing for both the server and each client's local store); the clients in this process (NimConnection)
 * log in to it, and what one sends reaches the observers of the receiving accounts' clients.
 */
public class NimServer {
    /** How long after sending its sender may revoke a message. */
    public static final long REVOKE_LIMIT_MS = 2 * 60 * 1000;

    public final Map<String, NimUserInfo> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, Team> teams = new LinkedHashMap<>();
    public final Map<String, List<TeamMember>> members = new HashMap<>();
    /** The client logged in to each account. */
    public final Map<String, NimConnection> online = new HashMap<>();
    /** Decodes custom attachments for receivers, as their SDK does (MsgService.registerCustomAttachmentParser). */
    public MsgAttachmentParser parser;
    /** account -> session key -> the session's messages, oldest first. */
    private final Map<String, Map<String, List<IMMessage>>> messages = new HashMap<>();
    /** account -> session key -> the session's recent-contact entry. */
    private final Map<String, Map<String, RecentContact>> recents = new HashMap<>();

    public NimServer() {
        JSONObject data;
        try (InputStream in = NimServer.class.getResourceAsStream("/nim-data.json")) {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (JSONObject user : data.getJSONArray("users").toJavaList(JSONObject.class)) {
            String account = user.getString("account");
            users.put(account, new NimUserInfo(account, user.getString("name"), user.getString("avatar"),
                    user.getString("signature"), user.getIntValue("gender")));
            tokens.put(account, user.getString("token"));
        }
        for (JSONObject team : data.getJSONArray("teams").toJavaList(JSONObject.class)) {
            String id = team.getString("id");
            String owner = team.getString("owner");
            List<String> managers = team.getJSONArray("managers").toJavaList(String.class);
            List<String> accounts = team.getJSONArray("members").toJavaList(String.class);
            List<TeamMember> list = new ArrayList<>();
            for (String account : accounts) {
                list.add(new TeamMember(id, account, account.equals(owner) ? "Owner" : managers.contains(account) ? "Manager" : "Normal"));
            }
            members.put(id, list);
            teams.put(id, new Team(id, team.getString("name"), team.getString("icon"), owner, list));
            for (String account : accounts) {
                if (!account.equals(owner)) notify(id, owner, NotificationType.InviteMember, account, accounts);
            }
            for (String account : managers) notify(id, owner, NotificationType.AddTeamManager, account, accounts);
        }
    }

    private void notify(String teamId, String from, NotificationType type, String target, List<String> accounts) {
        IMMessage note = new IMMessage(teamId, SessionTypeEnum.Team, MsgTypeEnum.notification, null,
                new MemberChangeAttachment(type, new ArrayList<>(Collections.singletonList(target))));
        note.setFromAccount(from);
        for (String account : accounts) keep(account, note.copy(teamId, null), false);
    }

    public static String key(SessionTypeEnum type, String sessionId) {
        return type + "/" + sessionId;
    }

    /** Adds msg to the account's session and shows it as the session's latest message (recents are kept in update order). */
    public void keep(String account, IMMessage msg, boolean unread) {
        String key = key(msg.getSessionType(), msg.getSessionId());
        messages.computeIfAbsent(account, a -> new HashMap<>()).computeIfAbsent(key, k -> new ArrayList<>()).add(msg);
        RecentContact contact = recents(account).remove(key);
        if (contact == null) contact = new RecentContact(msg.getSessionId(), msg.getSessionType());
        contact.show(msg, unread);
        recents(account).put(key, contact);
    }

    /** The account's messages in a session, oldest first. */
    public List<IMMessage> session(String account, SessionTypeEnum type, String sessionId) {
        Map<String, List<IMMessage>> sessions = messages.get(account);
        List<IMMessage> list = sessions == null ? null : sessions.get(key(type, sessionId));
        return list == null ? Collections.emptyList() : list;
    }

    public Map<String, RecentContact> recents(String account) {
        return recents.computeIfAbsent(account, a -> new LinkedHashMap<>());
    }

    /** The account's copy of the message with this uuid, or null. */
    public IMMessage find(String account, String uuid) {
        Map<String, List<IMMessage>> sessions = messages.get(account);
        if (sessions == null) return null;
        for (List<IMMessage> list : sessions.values()) {
            for (IMMessage msg : list) if (msg.getUuid().equals(uuid)) return msg;
        }
        return null;
    }

    /** Takes the message out of every account's store (their recent contacts show the message before it); returns the copies by account. */
    public Map<String, IMMessage> remove(String uuid) {
        Map<String, IMMessage> removed = new HashMap<>();
        for (Map.Entry<String, Map<String, List<IMMessage>>> store : messages.entrySet()) {
            for (Map.Entry<String, List<IMMessage>> session : store.getValue().entrySet()) {
                List<IMMessage> list = session.getValue();
                for (int i = 0; i < list.size(); i++) {
                    if (!list.get(i).getUuid().equals(uuid)) continue;
                    removed.put(store.getKey(), list.remove(i));
                    RecentContact contact = recents(store.getKey()).get(session.getKey());
                    if (contact != null && uuid.equals(contact.getRecentMessageId()) && !list.isEmpty()) {
                        contact.show(list.get(list.size() - 1), false);
                    }
                    break;
                }
            }
        }
        return removed;
    }
}
