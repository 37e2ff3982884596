package com.quatatix.ydyx.Classes.NimPlugin;

/**
 * The IM account the app last logged in with (NimPlugin.nimLogin sets it).
 */
public class DemoCache {

    private static String account;

    public static void setAccount(String account) {
        DemoCache.account = account;
    }
}
