/*
 * RecentContact is a class holding its own snapshot of the latest message, whereas the SDK's
 * RecentContact is an interface. show overwrites that snapshot field by field, and the unread
 * count rises only in show and drops to zero only in clearUnread.
 */
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/** Part of the NetEase NIM SDK stand-in (see NimServer): a session in the recent list, with its latest message. */
public class RecentContact {
    private final String contactId;
    private final SessionTypeEnum sessionType;
    private String recentMessageId;
    private String fromAccount;
    private MsgTypeEnum msgType;
    private String content;
    private MsgAttachment attachment;
    private long time;
    private int unreadCount;

    public RecentContact(String contactId, SessionTypeEnum sessionType) {
        this.contactId = contactId;
        this.sessionType = sessionType;
    }

    /** Makes msg the session's latest message; counts it unread if asked. */
    public void show(IMMessage msg, boolean unread) {
        recentMessageId = msg.getUuid();
        fromAccount = msg.getFromAccount();
        msgType = msg.getMsgType();
        content = msg.getContent();
        attachment = msg.getAttachment();
        time = msg.getTime();
        if (unread) unreadCount++;
    }

    public void clearUnread() {
        unreadCount = 0;
    }

    public String getContactId() {
        return contactId;
    }

    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public String getRecentMessageId() {
        return recentMessageId;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public String getContent() {
        return content;
    }

    public MsgAttachment getAttachment() {
        return attachment;
    }

    public long getTime() {
        return time;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
