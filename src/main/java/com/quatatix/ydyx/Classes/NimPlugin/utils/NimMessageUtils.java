/*
 * Builds and sends NIM messages for a React Native callback and provides local file helpers.
 * sendMessage maps string session and message type codes to a MessageBuilder call and adds a local
 * extension. It then sends through MsgService, and on success appends the message to
 * NimPlugin.messagesList before returning it as JSON. getLocalVideoDuration supplies video length;
 * storeImage and the path helpers write PNGs under external storage, and getFile resolves a plain
 * path or a URI.
 */
package com.quatatix.ydyx.Classes.NimPlugin.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.facebook.react.bridge.Callback;
import com.quatatix.ydyx.Classes.NimPlugin.NimPlugin;
import com.quatatix.ydyx.Classes.NimPlugin.custom_model.CustomAttachParser;
import com.quatatix.ydyx.Classes.NimPlugin.model.FileMessage;
import com.quatatix.ydyx.Classes.NimPlugin.model.ImageMessage;
import com.quatatix.ydyx.Classes.NimPlugin.model.TextMessage;
import com.quatatix.ydyx.Classes.NimPlugin.model.VideoMessage;
import com.quatatix.ydyx.Classes.NimPlugin.model.VoiceMessage;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class NimMessageUtils {
    final static String MSG_SEND_FAIL = "消息发送失败　";
    final static String MSG_SEND_SUCCESS = "消息发送成功";
    /**
     *
     * @param sessionType 会话类型 群聊或者是点对点
     * @param toAccount 对方的用户id号
     * @param msgType 消息类型
     * @param duration 录音或者视频的时长
     * @param jMessageFlag 消息本地唯一id
     * @param text 消息内容
     * @param width 图片或视频的宽度
     * @param height 图片和视频的高度
     * @param callback 回调事件
     */
    public  static void sendMessage(boolean resend, String sessionType, String toAccount, String msgType, int duration, String jMessageFlag,
                               String text, int width, int height, String displayName, final Callback callback) {

        // resend goes straight to MsgService.sendMessage. duration is used only for audio, width
        // and height only for video, and displayName only as the file message name.
        SessionTypeEnum type;
        // Only the exact string NIMSessionTypeTeam selects Team; any other value means P2P. A null
        // sessionType throws here.
        if (sessionType.equals("NIMSessionTypeTeam")) {
            type = SessionTypeEnum.Team;
        } else {
            type = SessionTypeEnum.P2P;
        }
        IMMessage message = null;


        // Every message gets messageFlag from jMessageFlag; the audio, video and file branches
        // also store the text argument as path, while the image branch does not.
        Map<String, Object> local = new HashMap<String, Object>();
        local.put("messageFlag", jMessageFlag);


        try {
            Log.e("TAG", "聊天账号" + toAccount);
            // text carries different data per type: the body for text messages, the local file
            // path for image, audio, video and file, and the attachment JSON for custom messages.
            if (msgType.equals("NIMMessageTypeText")) {
                TextMessage txtMessage = new TextMessage();
                txtMessage.text = text;
                txtMessage.type = msgType;

                message = MessageBuilder.createTextMessage(
                        toAccount, // 聊天对象的 ID，如果是单聊，为用户账号，如果是群聊，为群组 ID
                        type,  // 聊天类型，单聊或群组
                        txtMessage.text//消息内容
                );


            } else if (msgType.equals("NIMMessageTypeImage")) {
                ImageMessage imageMessage = new ImageMessage();
                imageMessage.path = text;
                imageMessage.type = msgType;
                // The image's file name is the last path segment, so /sdcard/a/b.jpg gives b.jpg.
                File f = new File(imageMessage.path);

                message = MessageBuilder.createImageMessage(
                        toAccount, // 聊天对象的 ID，如果是单聊，为用户账号，如果是群聊，为群组 ID
                        type, // 聊天类型，单聊或群组
                        f, // 图片文件对象
                        f.getName()   // 图片文件名
                );


            } else if (msgType.equals("NIMMessageTypeAudio")) {
                VoiceMessage voiceMessage = new VoiceMessage();
                voiceMessage.path = text;
                voiceMessage.type = msgType;
                File f = new File(voiceMessage.path);
                local.put("path", text);

                message = MessageBuilder.createAudioMessage(
                        toAccount, // 聊天对象的 ID，如果是单聊，为用户账号，如果是群聊，为群组 ID
                        type, // 聊天类型，单聊或群组
                        f, // 语音文件对象
                        duration // 语音持续时长
                );

            } else if (msgType.equals("NIMMessageTypeVideo")) {
                VideoMessage videoMessage = new VideoMessage();
                videoMessage.path = text;
                videoMessage.type = msgType;
                File f = new File(videoMessage.path);
                // Video length comes from the file's metadata in whole seconds, not from the
                // duration argument. For example, 2500 ms gives 2, and unreadable metadata gives
                // 0.
                long dur = getLocalVideoDuration(videoMessage.path);
                local.put("path", text);

                message = MessageBuilder.createVideoMessage(
                        toAccount, // 聊天对象的 ID，如果是单聊，为用户账号，如果是群聊，为群组 ID
                        type, // 聊天类型，单聊或群组
                        f, // 视频文件对象
                        dur, // 视频持续时长
                        width, // 视频画面的宽度
                        height, // 视频画面的高度
                                "" // 视频画面的图片
                );


            } else if (msgType.equals("NIMMessageTypeFile")) {
                FileMessage fileMessage = new FileMessage();
                fileMessage.path = text;
                fileMessage.type = msgType;
                File f = new File(fileMessage.path);
                local.put("path", text);

                message = MessageBuilder.createFileMessage(
                        toAccount, // 聊天对象的 ID，如果是单聊，为用户账号，如果是群聊，为群组 ID
                        type, // 聊天类型，单聊或群组
                        f, // 文件对象
                        displayName// 文件名称
                );


            } else if (msgType.equals("NIMMessageTypeCustom")){
                // text must be JSON with a top-level type; CustomAttachParser.parse returns null
                // for input it cannot read.
                message = MessageBuilder.createCustomMessage(
                        toAccount, // 聊天对象的 ID，如果是单聊，为用户账号，如果是群聊，为群组 ID
                        type,   // 聊天类型，单聊或群组
			null, 	// 给对方的消息推送内容
                        new CustomAttachParser().parse(text)
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        message.setLocalExtension(local);


        // A final copy lets the anonymous callback refer to the message, because message is
        // reassigned and so is not effectively final.
        final IMMessage messageTmp = message;
        // The result arrives asynchronously. The callback gets the message as a JSON string on
        // success and the boolean false on failure or exception, so callers must handle both kinds
        // of value.
        NIMClient.getService(MsgService.class).sendMessage(message, resend).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {

                // Only messages that were sent successfully are added to the shared
                // NimPlugin.messagesList, and this happens before the callback runs.
                NimPlugin.messagesList.add(messageTmp);

                callback.invoke(JSON.toJSONString(messageTmp));
            }

            @Override
            public void onFailed(int code) {
                // The error code is not passed on; the callback sees only false.
                callback.invoke(false);
            }

            @Override
            public void onException(Throwable exception) {

                exception.printStackTrace();
                callback.invoke(false);
            }

        });

    }


    // 从 filePath 获取本地视频文件时长，单位：秒
    public static int getLocalVideoDuration(String filePath) {
        // METADATA_KEY_DURATION is in milliseconds and is integer-divided by 1000, so 61999 gives
        // 61. Any failure, including a missing tag that makes parseInt throw, returns 0. The
        // retriever is released on every path.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(filePath);
            String durationString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int duration = Integer.parseInt(durationString);
            return duration/1000;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Writes image as a PNG named after account into the avatar directory for picName, creating
     * the directory first. It returns the written path, or an empty string on an IO error. For
     * example, account u1 and picName app give <external storage>/app/images/avatar/u1.png.
     */
    static String storeImage(Bitmap image, String account, String picName) {
        File file = new File(getAvatarPath(picName));
        if (!file.exists()) {
            file.mkdirs();
        }
        String imageFileName = getAvatarPath(picName) + account + ".png";
        try {
            FileOutputStream fos = new FileOutputStream(imageFileName);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            image.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
            bos.close();
            return imageFileName;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Joins the external storage root and file with a slash; File's string form is its path.
     */
    static String getFilePath(String file) {
        File sdFile = Environment.getExternalStorageDirectory();
        return sdFile + "/" + file;
    }

    /**
     * The trailing slash lets callers append a file name directly, as storeImage does.
     */
    static String getAvatarPath(String picName) {
        return getFilePath(picName) + "/images/avatar/";
    }

    static File getFile(String url) throws FileNotFoundException {
        File file = new File(url);
        if (!file.isFile()) {
            URI filePic = URI.create(url);
            file = new File(filePic);
        }
        if (file.exists() && file.isFile()) {
            return file;
        } else {
            throw new FileNotFoundException();
        }
    }
}
