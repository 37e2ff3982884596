/*
 * Stand-in for Tencent X5's document reader (see QbSdk): shows the file's name and size in place of the rendered
 * document and tells the reader's callback "fileReaderClosed" when it closes. Declared in the app's manifest.
 */
package com.tencent.smtt.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class FileReaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(getIntent().getData().getPath());
        setTitle(file.getName());
        TextView view = new TextView(this);
        view.setText(file.getName() + "\n" + file.length() + " B");
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ValueCallback<String> callback = QbSdk.readerCallback;
        QbSdk.readerCallback = null;
        if (callback != null) {
            callback.onReceiveValue("fileReaderClosed");
        }
    }
}
