package com.quatatix.ydyx;

import android.app.Application;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.quatatix.ydyx.Classes.NimPlugin.custom_model.CustomAttachParser;

/**
 * The app's Application: starts what the React Native modules expect to be started before they are built.
 */
public class MainApplication extends Application {

    /** Set once the document viewer (X5) has initialised; NativeController.openFileByX5 reads it. */
    public static boolean x5HasInit;

    @Override
    public void onCreate() {
        super.onCreate();
        NIMClient.init(this);
        NIMClient.getService(MsgService.class).registerCustomAttachmentParser(new CustomAttachParser());
    }
}
