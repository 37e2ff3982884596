package com.netease.nimlib.sdk.msg.attachment;

import java.io.File;

/** Part of the NetEase NIM SDK stand-in (see NimServer): an image sent with a message. */
public class ImageAttachment extends FileAttachment {
    public ImageAttachment(File file, String displayName) {
        super(file, displayName);
    }
}
