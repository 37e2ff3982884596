package com.quatatix.ydyx.Classes.filesearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;

/**
 * A document picker: search() opens FileSearcherActivity, which lists the files on storage whose names end with one of
 * the keywords; the file the user taps is handed to the callback.
 */
public class FileSearcher {

    public interface FileSearcherCallback {
        void onSelect(List<File> files);
    }

    /** The running search's callback; FileSearcherActivity hands it the choice. */
    static FileSearcherCallback callback;

    private final Context context;
    private String keyword = "";

    public FileSearcher(Context context) {
        this.context = context;
    }

    /** Name endings separated by "|", e.g. ".doc|.pdf"; case is ignored. */
    public FileSearcher withKeyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public void search(FileSearcherCallback callback) {
        FileSearcher.callback = callback;
        Intent intent = new Intent(context, FileSearcherActivity.class).putExtra(FileSearcherActivity.KEYWORD, keyword);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
