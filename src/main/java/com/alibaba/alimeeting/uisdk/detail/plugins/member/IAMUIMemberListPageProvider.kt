package com.alibaba.alimeeting.uisdk.detail.plugins.member

/**
 *    Desc: 外部业务可以自定义会议成员列表页面
 */
interface IAMUIMemberListPageProvider {

    //指定页面index创建对应的pager
    fun createListPage(index : Int) : AMUIMemberListPage

}
