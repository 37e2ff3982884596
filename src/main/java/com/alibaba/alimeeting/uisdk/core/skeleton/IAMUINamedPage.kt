/*
 * Declares the contract for a page to report its unique name.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton

/**
 * 页面唯一标识接口
 */
interface IAMUINamedPage {

    fun getPageName(): String

}
