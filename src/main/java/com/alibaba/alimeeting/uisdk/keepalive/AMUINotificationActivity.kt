/*
 * Trampoline opened from the meeting notification. It finishes at once and, after a short
 * scheduled delay, asks AMUISessionManager to launch the meeting from the current top activity, or
 * from itself if there is none.
 */
package com.alibaba.alimeeting.uisdk.keepalive

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.utils.AMUIAppStateManager
import com.alibaba.alimeeting.uisdk.utils.scheduleMain

/**
 * 点击通知后结束自身，并延迟拉起会议页面
 */
class AMUINotificationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
        scheduleMain({
            AMUISessionManager.launchMeeting(AMUIAppStateManager.getInstance().topActivity ?: this)
        }, 100)
    }
}
