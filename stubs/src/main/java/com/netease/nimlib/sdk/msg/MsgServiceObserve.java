/*
 * Observers live in lists on the given connection rather than process-wide, as they do in the SDK.
 */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.NimConnection;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;

import java.util.List;

/** Part of the NetEase NIM SDK stand-in (see NimServer): observers of messages received and revoked. */
public class MsgServiceObserve {
    private final NimConnection client;

    public MsgServiceObserve(NimConnection client) {
        this.client = client;
    }

    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        NimConnection.observe(client.receiveObservers, observer, register);
    }

    public void observeRevokeMessage(Observer<RevokeMsgNotification> observer, boolean register) {
        NimConnection.observe(client.revokeObservers, observer, register);
    }
}
