package com.netease.nimlib.sdk.msg.attachment;

import java.io.File;

/** Part of the NetEase NIM SDK stand-in (see NimServer): a voice recording sent with a message. */
public class AudioAttachment extends FileAttachment {
    private final long duration;

    public AudioAttachment(File file, long duration) {
        super(file, file.getName());
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }
}
