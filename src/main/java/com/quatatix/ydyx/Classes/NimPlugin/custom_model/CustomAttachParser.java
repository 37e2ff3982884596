/*
 * Converts custom-message JSON into attachment objects and builds that JSON back from them. parse
 * and fromRowData read the top-level type and hand the whole raw string to a
 * DefaultCustomAttachment. packData produces the wire form that CustomAttachment.toJson returns:
 * type at the top level, the payload under content, and optional share fields.
 */
package com.quatatix.ydyx.Classes.NimPlugin.custom_model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;

/**
 * 消息附件解析器。
 */
public class CustomAttachParser implements MsgAttachmentParser {

    /**
     * Every type, known or not, becomes a DefaultCustomAttachment; typeless input (InviteModel)
     * keeps a null type. Null or non-JSON input is swallowed and returns null.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_DATA = "content";

    @Override
    public MsgAttachment parse(String json) {
        CustomAttachment attachment = null;
        try {
            JSONObject object = JSONObject.parseObject(json);
            String type = object.getString(KEY_TYPE);
            // Mapping null to an empty string only stops the switch from throwing on a missing
            // type; the constructor still gets the untouched value.
            switch (type == null ? "" : type) {
                default:
                    attachment = new DefaultCustomAttachment(type);
                    break;
            }
            // The full JSON string, type included, is stored, so the attachment's content is the
            // whole object and not just its content field.
            attachment.fromJson(json);
        } catch (Exception e) {
        }
        return attachment;
    }

    //根据类型和内容去封装数据对象
    public static String packData(String type, JSONObject data) {
        JSONObject object = new JSONObject();
        object.put(KEY_TYPE, type);
        if (data != null) {
            // If data already holds a content key, that value is read as a string and parsed again
            // as the payload. For example, data {"type":"t","content":{"a":1}} yields content
            // {"a":1}, so feeding a packed object back in keeps a single content level. Otherwise
            // the whole data object becomes the payload.
            if (data.containsKey(KEY_DATA)){
                object.put(KEY_DATA, JSON.parse(data.getString(KEY_DATA)));
            }else {
                object.put(KEY_DATA, data);
            }
            // shareAccountId and shareName are copied next to type as strings, and only when data
            // contains them.
            if (data.containsKey("shareAccountId")){
                object.put("shareAccountId", data.getString("shareAccountId"));
            }
            if (data.containsKey("shareName")){
                object.put("shareName", data.getString("shareName"));
            }
        }

        return object.toJSONString();
    }

    /**
     * Works like parse but skips the null-type guard: a missing type gives an attachment with a
     * null type, and any parse failure returns null.
     */
    public MsgAttachment fromRowData(String data){
        CustomAttachment attachment = null;
        try {
            attachment = new DefaultCustomAttachment(JSONObject.parseObject(data).getString(KEY_TYPE));
            attachment.fromJson(data);
        } catch (Exception e) {
        }
        return attachment;
    }
}
