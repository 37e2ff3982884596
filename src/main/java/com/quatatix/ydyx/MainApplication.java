package com.quatatix.ydyx;

import android.app.Application;

import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.quatatix.ydyx.Classes.NimPlugin.custom_model.CustomAttachParser;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.smtt.sdk.QbSdk;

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
        Fresco.initialize(this);
        AliMeetingUIManager.initManager(this);
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                x5HasInit = isX5Core;
            }
        });
    }
}
