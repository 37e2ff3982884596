package com.netease.nimlib.sdk.uinfo.model;

/** Part of the NetEase NIM SDK stand-in (see NimServer): an account's profile, as the server's data file gives it. */
public class NimUserInfo {
    private final String account;
    private final String name;
    private final String avatar;
    private final String signature;
    private final int gender;

    public NimUserInfo(String account, String name, String avatar, String signature, int gender) {
        this.account = account;
        this.name = name;
        this.avatar = avatar;
        this.signature = signature;
        this.gender = gender;
    }

    public String getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSignature() {
        return signature;
    }

    public int getGender() {
        return gender;
    }
}
