/*
 * Base for custom message attachments. Subclasses read their stored payload in parseData and
 * rebuild it in packData, and toJson wraps that payload with the type through
 * CustomAttachParser.packData.
 */
package com.quatatix.ydyx.Classes.NimPlugin.custom_model;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * 自定义消息附件。
 */
public abstract class CustomAttachment implements MsgAttachment {

    protected String type;

    CustomAttachment(String type) {
        this.type = type;
    }

    public void fromJson(String data) {
        if (data != null) {
            parseData(data);
        }
    }

    @Override
    public String toJson(boolean b) {
        // The boolean argument is ignored, so the output is the same either way.
        return CustomAttachParser.packData(type, packData());
    }

    public String getType() {
        return type;
    }

    protected abstract void parseData(String data);

    protected abstract JSONObject packData();


}
