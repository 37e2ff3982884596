package com.netease.nim.avchatkit;

import android.content.Context;

/**
 * Stand-in for NetEase's audio/video call kit (not served; a call needs its media engine and server). outgoingCall
 * records the call it is asked to place and places none.
 */
public class AVChatKit {
    /** The last outgoingCall's account, display name, call type and source, or null. */
    public static Object[] lastCall;

    public static void outgoingCall(Context context, String account, String displayName, int callType, int source) {
        lastCall = new Object[]{account, displayName, callType, source};
    }
}
