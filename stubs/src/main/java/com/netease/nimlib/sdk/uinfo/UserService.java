package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimConnection;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.List;

/** Part of the NetEase NIM SDK stand-in (see NimServer): user profiles; accounts the server does not know are left out. */
public class UserService {
    private final NimConnection client;

    public UserService(NimConnection client) {
        this.client = client;
    }

    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts) {
        if (!client.online()) return InvocationFuture.failed(1000);
        List<NimUserInfo> found = new ArrayList<>();
        for (String account : accounts) {
            NimUserInfo info = client.server.users.get(account);
            if (info != null) found.add(info);
        }
        return InvocationFuture.done(found);
    }

    public NimUserInfo getUserInfo(String account) {
        return client.server.users.get(account);
    }
}
