/*
 * Keeps the raw attachment JSON string as its content and parses it back into a JSONObject when
 * the attachment is serialized.
 */
package com.quatatix.ydyx.Classes.NimPlugin.custom_model;

import com.alibaba.fastjson.JSONObject;

public class DefaultCustomAttachment extends CustomAttachment {

    private String content;

    public DefaultCustomAttachment(String type) {
        super(type);
    }


    @Override
    protected void parseData(String data) {
        this.content = data;
    }

    @Override
    protected JSONObject packData() {

        JSONObject json  = null;

        // Content that cannot be parsed leaves json null, so CustomAttachParser.packData then
        // emits only the type.
        try {
            json = JSONObject.parseObject(content);
        }catch (Exception e){

        }


        return json;
    }

    public String getContent(){
        return content;
    }
}
