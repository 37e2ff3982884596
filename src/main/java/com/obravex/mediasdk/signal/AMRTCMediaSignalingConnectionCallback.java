package com.obravex.mediasdk.signal;

import com.alibaba.fastjson.JSONObject;

import org.webrtc.SessionDescription;

/**
 * 信令链接相关的回调
 */
public interface AMRTCMediaSignalingConnectionCallback {

    /**
     * 信令连接消息回调
     * @param connectSuccess 是否连接信令成功，true -- 成功；false -- 失败
     */
    void connectSignaling(boolean connectSuccess);

    /**
     * 信令连接失败回调
     * @param jsonObject json
     */
    void signalingConnectedFailed(JSONObject jsonObject);

    /**
     * 接收到信令回调
     * @param sessionDescription 远端描述
     */
    void answerSignaling(SessionDescription sessionDescription, boolean isPublish);

    /**
     * 信令挂断回调
     * @param jsonObject 信息对象
     */
    void hangupSignaling(JSONObject jsonObject, boolean isPublish);

    /**
     * 响铃
     * @param jsonObject jsonObject
     */
    void ringSignaling(JSONObject jsonObject);

    /**
     * 关闭视频
     * @param jsonObject jsonObject
     */
    void onCloseVideo(JSONObject jsonObject);

    /**
     * 打开视频
     * @param jsonObject jsonObject
     */
    void onOpenVideo(JSONObject jsonObject);

    /**
     * 获取远端的sdp
     * @param sdp  sdp信令
     * @param sdpType sdp类型
     */
    void getRemoteSdp(String sdp, String sdpType, JSONObject jsonObject);

    /**
     * 流状态改变 添加 移除均在回调里
     */
    void getStreamChange(JSONObject jsonObject,boolean add,String resultStr);
    /**
     * 信令是否可用回调
     * @param isAvailable 是否可用
     */
    void onGetSignalChannelOpenState(boolean isAvailable);


    /**
     * 信令响应错误回调
     * @param errJson 错误信息
     */
    void getSignalResponseError(JSONObject errJson);

    /**
     * 获取所有的信令流程状态回调
     * @param jsonObject 信令数据
     */
    void onGetSignalStateToSls(JSONObject jsonObject);


    /**
     * 网络状态差消息
     */
    void onNetWeak(JSONObject jsonObject);

    /**
     * 网络分级消息
     */
    void onNetGrade(JSONObject jsonObject);
}
