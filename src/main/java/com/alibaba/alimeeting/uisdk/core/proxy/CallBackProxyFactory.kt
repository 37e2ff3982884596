package com.alibaba.alimeeting.uisdk.core.proxy

/**
 * describe: 用于获取 {@link android.app.Activity#startActivityForResult} 回调代理类
 */
object CallBackProxyFactory {
    fun getDefProxy(): CallBackProxy {
        // Builds a new proxy on every call; no instance is cached or shared.
        return DefCallBackProxy()
    }
}
