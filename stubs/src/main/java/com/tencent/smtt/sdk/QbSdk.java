/*
 * Stand-in for Tencent X5's QbSdk (TBS, not served): there is no X5 core here. initX5Environment reports its reader
 * ready (on the main looper, as X5 reports after loading); openFileReader hosts the document in FileReaderActivity, a
 * plain viewer that names the file (no renderer), and the callback hears "fileReaderClosed" when it closes, as from X5.
 */
package com.tencent.smtt.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    /** The open reader's callback; FileReaderActivity tells it when it closes. */
    static ValueCallback<String> readerCallback;

    public static void initX5Environment(Context context, final PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(true);
        });
    }

    /** Returns 2 (opened in the in-app reader), or -1 when there is no such file. */
    public static int openFileReader(Context context, String filePath, HashMap<String, String> params,
                                     ValueCallback<String> callback) {
        if (filePath == null || !new File(filePath).isFile()) {
            return -1;
        }
        readerCallback = callback;
        Intent intent = new Intent(context, FileReaderActivity.class).setData(Uri.fromFile(new File(filePath)));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return 2;
    }
}
