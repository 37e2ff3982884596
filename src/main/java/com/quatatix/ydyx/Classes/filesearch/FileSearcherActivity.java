/*
 * Lists files found under external storage and returns the tapped one to the callback that
 * FileSearcher stored. A background thread walks storage, sorts the matches newest first and posts
 * them to the main thread. There they are added to the files field and to the adapter in the same
 * order, so a list position indexes files directly.
 */
package com.quatatix.ydyx.Classes.filesearch;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * FileSearcher's picker: searches external storage in the background for names ending with the keywords (hidden
 * folders skipped), lists them newest first, and hands the tapped file to FileSearcher's callback.
 */
public class FileSearcherActivity extends Activity {

    static final String KEYWORD = "keyword";

    private final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            FileSearcher.FileSearcherCallback callback = FileSearcher.callback;
            // The callback is cleared before use, so a choice is delivered once and a later search
            // never finds a stale callback.
            FileSearcher.callback = null;
            if (callback != null) {
                callback.onSelect(Collections.singletonList(files.get(position)));
            }
            finish();
        });
        setContentView(list);

        String keyword = getIntent().getStringExtra(KEYWORD);
        // The "|" is escaped because split takes a regex, so ".DOC|.pdf" becomes ".doc" and
        // ".pdf". A missing keyword gives one empty ending, which matches nothing.
        final String[] endings = (keyword == null ? "" : keyword).toLowerCase(Locale.ROOT).split("\\|");
        final File root = Environment.getExternalStorageDirectory();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<File> found = new ArrayList<>();
            collect(root, endings, found);
            Collections.sort(found, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            main.post(() -> {
                files.addAll(found);
                for (File file : found) {
                    adapter.add(file.getName());
                }
            });
        }).start();
    }

    private static void collect(File dir, String[] endings, List<File> found) {
        // listFiles returns null for a folder it cannot read, and that ends the branch.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Names starting with a dot are skipped for folders and files alike, so hidden folders
            // are never searched.
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, endings, found);
                continue;
            }
            String name = child.getName().toLowerCase(Locale.ROOT);
            for (String ending : endings) {
                // The loop stops at the first matching ending, so each file is added once.
                if (!ending.isEmpty() && name.endsWith(ending)) {
                    found.add(child);
                    break;
                }
            }
        }
    }
}
