/*
 * Page that lists online members, with index 0, matching the page the provider returns for index
 * 0.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

internal class AMUIOnlineMemberListFragment : AMUIMemberListFragment() {
    override fun isOnlineList(): Boolean {
        return true
    }

    override fun getFragmentName(): String {
        return "Page_MeetingParticipantsOnline"
    }

    override fun fragmentIndex(): Int {
        return 0
    }

}
