package kotlinx.android.synthetic.main.fragment_cloud_meeting_member_list.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.R

/**
 * View accessors of fragment_cloud_meeting_member_list, looked up by id (they were made by the
 * Kotlin Android Extensions plugin, which is gone).
 */
val View.meetingMemberList: RecyclerView
    get() = findViewById(R.id.meetingMemberList)
