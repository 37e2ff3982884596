package com.netease.nimlib.sdk.team.model;

/** Part of the NetEase NIM SDK stand-in (see NimServer): an account in a team; type is Owner, Manager or Normal. */
public class TeamMember {
    private final String tid;
    private final String account;
    private final String type;

    public TeamMember(String tid, String account, String type) {
        this.tid = tid;
        this.account = account;
        this.type = type;
    }

    public String getTid() {
        return tid;
    }

    public String getAccount() {
        return account;
    }

    public String getType() {
        return type;
    }
}
