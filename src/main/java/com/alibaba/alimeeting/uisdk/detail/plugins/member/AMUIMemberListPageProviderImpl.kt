/*
 * Maps index 0 to the online page and every other index, including 1 or 5, to the offline page.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

internal class AMUIMemberListPageProviderImpl : IAMUIMemberListPageProvider {

    override fun createListPage(index: Int): AMUIMemberListPage {
        return if (index == 0) {
            AMUIOnlineMemberListFragment()
        } else {
            AMUIOfflineMemberListFragment()
        }
    }
}
