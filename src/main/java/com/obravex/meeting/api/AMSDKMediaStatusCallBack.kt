package com.obravex.meeting.api

/**
 * 媒体统计数据回调（getMediaStats），在主线程回调
 */
interface AMSDKMediaStatusCallBack {
    /**
     * @param mediaStats JSON 文本，含 "audio"、"video" 数组及 "VideoBwe"
     */
    fun onSuccess(mediaStats: String)

    fun onFailed(errCode: String, errMsg: String?)
}
