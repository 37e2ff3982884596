/*
 * Serializable holder for a meeting's subject, password, begin and end times, share text and
 * links; all fields are public and set directly.
 */
package com.alibaba.alimeeting.uisdk.api;

import java.io.Serializable;

public class AMUIMeetingDetail implements Serializable {
    // 主题
    public String subject;
    // 密码
    public String password;
    // 开始时间
    public long beginDate = 0;
    // 结束时间
    public long endDate = 0;
    // 分享文案
    public String shareMessage;
    // 邀请链接
    public String shareLink;
    // 评分链接
    public String rateLink = null;

    public AMUIMeetingDetail() {
    }
}
