package com.netease.nimlib.sdk.msg.constant;

/** Part of the NetEase NIM SDK stand-in (see NimServer): what a team notification tells. */
public enum NotificationType {
    InviteMember, AddTeamManager
}
