package kotlinx.android.synthetic.main.layout_cloud_meeting_chat_alert.view

import android.view.View
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R

/**
 * View accessors of layout_cloud_meeting_chat_alert, looked up by id (they were made by the Kotlin
 * Android Extensions plugin, which is gone).
 */
val View.alertContent: TextView
    get() = findViewById(R.id.alertContent)
