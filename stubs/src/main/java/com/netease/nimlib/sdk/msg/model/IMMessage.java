/*
 * IMMessage is a concrete class here, whereas the SDK declares it as an interface whose messages
 * come from MessageBuilder. The public constructor draws a random uuid with its dashes removed and
 * stamps the current time. copy shares the same attachment object rather than duplicating it.
 */
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.Map;
import java.util.UUID;

/**
 * Part of the NetEase NIM SDK stand-in (see NimServer): a message. sessionId is the other account (P2P) or the team id
 * as the holder of this copy sees it; the local extension stays with the sender's copy.
 */
public class IMMessage {
    private final String uuid;
    private final String sessionId;
    private final SessionTypeEnum sessionType;
    private final MsgTypeEnum msgType;
    private final String content;
    private String fromAccount;
    private long time = System.currentTimeMillis();
    private MsgAttachment attachment;
    private Map<String, Object> localExtension;

    public IMMessage(String sessionId, SessionTypeEnum sessionType, MsgTypeEnum msgType, String content, MsgAttachment attachment) {
        this(UUID.randomUUID().toString().replace("-", ""), sessionId, sessionType, msgType, content);
        this.attachment = attachment;
    }

    private IMMessage(String uuid, String sessionId, SessionTypeEnum sessionType, MsgTypeEnum msgType, String content) {
        this.uuid = uuid;
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.msgType = msgType;
        this.content = content;
    }

    /** This message as another store keeps it: the same uuid, sender and time, seen from sessionId. */
    public IMMessage copy(String sessionId, Map<String, Object> localExtension) {
        IMMessage copy = new IMMessage(uuid, sessionId, sessionType, msgType, content);
        copy.fromAccount = fromAccount;
        copy.time = time;
        copy.attachment = attachment;
        copy.localExtension = localExtension;
        return copy;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public String getContent() {
        return content;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public MsgAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MsgAttachment attachment) {
        this.attachment = attachment;
    }

    public String getAttachStr() {
        return attachment == null ? null : attachment.toJson(false);
    }

    public Map<String, Object> getLocalExtension() {
        return localExtension;
    }

    public void setLocalExtension(Map<String, Object> localExtension) {
        this.localExtension = localExtension;
    }
}
