/*
 * Page that lists offline members, with index 1, matching the page the provider returns for
 * nonzero indices.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

internal class AMUIOfflineMemberListFragment : AMUIMemberListFragment() {
    override fun isOnlineList(): Boolean {
        return false
    }

    override fun getFragmentName(): String {
        return "Page_MeetingParticipantsOffline"
    }

    override fun fragmentIndex(): Int {
        return 1
    }
}
