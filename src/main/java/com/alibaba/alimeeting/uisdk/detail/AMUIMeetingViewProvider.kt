/*
 * Supplies the AMUIIMeetingView that receives meeting event callbacks.
 */
package com.alibaba.alimeeting.uisdk.detail

interface AMUIMeetingViewProvider {

    fun getMeetingView(): AMUIIMeetingView
}
