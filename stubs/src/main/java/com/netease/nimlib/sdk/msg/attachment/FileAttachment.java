package com.netease.nimlib.sdk.msg.attachment;

import com.alibaba.fastjson.JSON;

import java.io.File;

/**
 * Part of the NetEase NIM SDK stand-in (see NimServer): a file sent with a message (also the base of image, audio and
 * video attachments). The in-memory server keeps the local path in place of an upload.
 */
public class FileAttachment implements MsgAttachment {
    private final String path;
    private final long size;
    private final String displayName;

    public FileAttachment(File file, String displayName) {
        this.path = file.getPath();
        this.size = file.length();
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getExtension() {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1);
    }

    @Override
    public String toJson(boolean send) {
        return JSON.toJSONString(this);
    }
}
