package com.netease.nimlib.sdk;

import android.content.Context;

/**
 * Part of the NetEase NIM SDK stand-in (see NimServer): the app's IM client. init starts a fresh in-memory server and
 * the app's client on it; connect() opens another client on the same server, to be a second account in this process.
 */
public class NIMClient {
    private static NimConnection client;
    /** Whether new messages would show in the status bar (toggleNotification); this stand-in shows none. */
    public static boolean notificationOn = true;

    public static void init(Context context) {
        client = new NimConnection(new NimServer());
    }

    public static NimConnection connect() {
        return new NimConnection(client.server);
    }

    public static <T> T getService(Class<T> type) {
        return client.getService(type);
    }

    public static StatusCode getStatus() {
        return client.status;
    }

    public static void toggleNotification(boolean on) {
        notificationOn = on;
    }
}
