package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.NimConnection;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

/** Part of the NetEase NIM SDK stand-in (see NimServer): observers of the client's online status. */
public class AuthServiceObserver {
    private final NimConnection client;

    public AuthServiceObserver(NimConnection client) {
        this.client = client;
    }

    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        NimConnection.observe(client.statusObservers, observer, register);
    }
}
