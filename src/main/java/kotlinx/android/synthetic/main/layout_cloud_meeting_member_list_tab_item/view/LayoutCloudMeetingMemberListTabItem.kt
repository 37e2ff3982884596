package kotlinx.android.synthetic.main.layout_cloud_meeting_member_list_tab_item.view

import android.view.View
import com.alibaba.alimeeting.uisdk.R

/**
 * View accessors of layout_cloud_meeting_member_list_tab_item, looked up by id (they were made by
 * the Kotlin Android Extensions plugin, which is gone).
 */
val View.tabNewFlag: View
    get() = findViewById(R.id.tabNewFlag)

val View.tabSelectFlag: View
    get() = findViewById(R.id.tabSelectFlag)
