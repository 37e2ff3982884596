package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimConnection;
import com.netease.nimlib.sdk.NimServer;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Part of the NetEase NIM SDK stand-in (see NimServer): sending, history, revoking, recent contacts and unread counts
 * of the client's account. Failures: 1000 not logged in, 404 no such account or message, 803 no such team, 804 not in
 * the team, 414 the file to send is missing, 403 not the sender, 508 too late to revoke.
 */
public class MsgService {
    private final NimConnection client;

    public MsgService(NimConnection client) {
        this.client = client;
    }

    public void registerCustomAttachmentParser(MsgAttachmentParser parser) {
        client.server.parser = parser;
    }

    /** Keeps the message in its session and hands a copy to each receiving account (resending a kept one is a no-op). */
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        NimServer server = client.server;
        String me = client.account;
        if (!client.online()) return InvocationFuture.failed(1000);
        if (resend && server.find(me, message.getUuid()) != null) return InvocationFuture.done(null);
        boolean team = message.getSessionType() == SessionTypeEnum.Team;
        List<String> to = new ArrayList<>();
        if (team) {
            List<TeamMember> members = server.members.get(message.getSessionId());
            if (members == null) return InvocationFuture.failed(803);
            for (TeamMember member : members) to.add(member.getAccount());
            if (!to.remove(me)) return InvocationFuture.failed(804);
        } else if (server.users.containsKey(message.getSessionId())) {
            to.add(message.getSessionId());
        } else {
            return InvocationFuture.failed(404);
        }
        if (message.getAttachment() instanceof FileAttachment
                && !new File(((FileAttachment) message.getAttachment()).getPath()).isFile()) {
            return InvocationFuture.failed(414);
        }
        message.setFromAccount(me);
        message.setTime(System.currentTimeMillis());
        server.keep(me, message, false);
        for (String account : to) {
            IMMessage copy = message.copy(team ? message.getSessionId() : me, null);
            if (message.getMsgType() == MsgTypeEnum.custom && server.parser != null) {
                copy.setAttachment(server.parser.parse(message.getAttachStr()));
            }
            server.keep(account, copy, true);
            NimConnection receiver = server.online.get(account);
            if (receiver != null) NimConnection.tell(receiver.receiveObservers, Collections.singletonList(copy));
        }
        return InvocationFuture.done(null);
    }

    /** Up to limit messages of the anchor's session older than the anchor and not older than toTime (0: any), newest first. */
    public InvocationFuture<List<IMMessage>> pullMessageHistoryEx(IMMessage anchor, long toTime, int limit,
                                                                 QueryDirectionEnum direction, boolean persist) {
        // The direction and persist arguments are ignored in this stub. The page always runs from
        // the anchor toward older messages, and nothing is written to a local store. The NIM SDK
        // honours both: it can query toward newer messages, and with persist set it saves the
        // pulled messages locally.
        if (!client.online()) return InvocationFuture.failed(1000);
        return InvocationFuture.done(history(anchor, toTime, limit, false));
    }

    /** As pullMessageHistoryEx from the client's own store; asc gives the page oldest first. */
    public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit,
                                                               boolean asc) {
        // The direction argument is ignored, and the page is read from the server's store for the
        // account. The NIM SDK reads the device's local message database in the given direction.
        return InvocationFuture.done(history(anchor, 0, limit, asc));
    }

    private List<IMMessage> history(IMMessage anchor, long toTime, int limit, boolean asc) {
        List<IMMessage> all = client.server.session(client.account, anchor.getSessionType(), anchor.getSessionId());
        int end = 0;
        while (end < all.size() && all.get(end).getTime() <= anchor.getTime()
                && !all.get(end).getUuid().equals(anchor.getUuid())) {
            end++;
        }
        List<IMMessage> page = new ArrayList<>();
        for (int i = end - 1; i >= 0 && page.size() < limit && all.get(i).getTime() >= toTime; i--) {
            page.add(all.get(i).copy(all.get(i).getSessionId(), all.get(i).getLocalExtension()));
        }
        if (asc) Collections.reverse(page);
        return page;
    }

    /** Takes the message out of every store; the other accounts' clients hear of it. */
    public InvocationFuture<Void> revokeMessage(IMMessage message, String customApnsText, Map<String, Object> pushPayload,
                                                boolean shouldNotifyBeCount) {
        // The customApnsText, pushPayload and shouldNotifyBeCount arguments are ignored in this
        // stub. The NIM SDK uses them for the push text, the push payload, and whether the revoke
        // notice counts as unread.
        if (!client.online()) return InvocationFuture.failed(1000);
        IMMessage kept = client.server.find(client.account, message.getUuid());
        if (kept == null) return InvocationFuture.failed(404);
        if (!client.account.equals(kept.getFromAccount())) return InvocationFuture.failed(403);
        if (System.currentTimeMillis() - kept.getTime() > NimServer.REVOKE_LIMIT_MS) return InvocationFuture.failed(508);
        for (Map.Entry<String, IMMessage> removed : client.server.remove(kept.getUuid()).entrySet()) {
            NimConnection receiver = client.server.online.get(removed.getKey());
            if (receiver != null && receiver != client) {
                NimConnection.tell(receiver.revokeObservers, new RevokeMsgNotification(removed.getValue()));
            }
        }
        return InvocationFuture.done(null);
    }

    /** The account's sessions, latest first. */
    public InvocationFuture<List<RecentContact>> queryRecentContacts() {
        List<RecentContact> contacts = new ArrayList<>(client.server.recents(client.account).values());
        Collections.reverse(contacts);
        contacts.sort(Comparator.comparingLong(RecentContact::getTime).reversed());
        return InvocationFuture.done(contacts);
    }

    public void deleteRecentContact(RecentContact contact) {
        if (contact == null) return;
        client.server.recents(client.account).remove(NimServer.key(contact.getSessionType(), contact.getContactId()));
    }

    public void clearUnreadCount(String account, SessionTypeEnum type) {
        RecentContact contact = client.server.recents(client.account).get(NimServer.key(type, account));
        if (contact != null) contact.clearUnread();
    }

    public void clearAllUnreadCount() {
        for (RecentContact contact : client.server.recents(client.account).values()) contact.clearUnread();
    }

    public int getTotalUnreadCount() {
        int count = 0;
        for (RecentContact contact : client.server.recents(client.account).values()) count += contact.getUnreadCount();
        return count;
    }
}
