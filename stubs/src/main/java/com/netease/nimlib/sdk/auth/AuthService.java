package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimConnection;
import com.netease.nimlib.sdk.StatusCode;

/**
 * Part of the NetEase NIM SDK stand-in (see NimServer): login checks the account's token against the server's data
 * (302 when it does not match); logging in to an account that is online elsewhere puts the other client off line
 * (KICKOUT).
 */
public class AuthService {
    private final NimConnection client;

    public AuthService(NimConnection client) {
        this.client = client;
    }

    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        String account = info.getAccount();
        String token = client.server.tokens.get(account);
        if (token == null || !token.equals(info.getToken())) return InvocationFuture.failed(302);
        logout();
        client.changeStatus(StatusCode.LOGINING);
        NimConnection other = client.server.online.put(account, client);
        if (other != null) {
            other.account = null;
            other.changeStatus(StatusCode.KICKOUT);
        }
        client.account = account;
        client.changeStatus(StatusCode.LOGINED);
        return InvocationFuture.done(info);
    }

    public void logout() {
        if (client.account == null) return;
        client.server.online.remove(client.account, client);
        client.account = null;
        client.changeStatus(StatusCode.UNLOGIN);
    }
}
