/*
 * Base class for more-actions menu plugins; subclasses supply the id, priority, config updates and
 * click handling. getPluginConfig reuses one config object per plugin. notifyPluginChanged signals
 * a change through the navigation bar manager's LiveData.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.alibaba.alimeeting.uisdk.detail.widget.AMUINavigationBarManager

/**
 * 会中更多插件组件接口类
 */
abstract class IAMUIActionPlugin {
    companion object {

        // 使用者自定义插件可使用的优先级
        const val PRIORITY_USER = 100
    }

    /**
     * 获取唯一标识的插件
     */
    abstract fun getPluginId(): String

    /**
     * 获取插件优先级
     */
    abstract fun getPriority(): Int

    /**
     * 提供外部更新配置数据, 修改[AMUIPluginConfig]属性
     */
    abstract fun updatePluginConfig(context: Context, config: AMUIPluginConfig)

    /**
     * 点击插件
     * @param parentActivity 如果为空则可以使用 AMUIAppStateManager 的 topActivity
     * @param view 点击的view
     */
    abstract fun onClicked(parentActivity: FragmentActivity?, view: View)

    /**
     * The same instance is passed to every updatePluginConfig call, so a field a subclass does not
     * set keeps its earlier value.
     */
    private var pluginConfig: AMUIPluginConfig = AMUIPluginConfig()

    /**
     * 释放资源
     */
    open fun release() {}

    /**
     * 通知插件状态变更
     */
    fun notifyPluginChanged() {
        // The as? cast leaves nothing done if the manager is missing or its LiveData is not
        // mutable. Setting value is a LiveData call that must run on the main thread.
        val pluginStatusLiveData = AMUINavigationBarManager.instance()?.pluginStatusLiveData as? MutableLiveData
        pluginStatusLiveData?.value = true
    }

    /**
     * Runs the subclass's updatePluginConfig on the stored config and returns that same object,
     * refreshed on each call.
     */
    fun getPluginConfig(context: Context): AMUIPluginConfig {
        // 更新配置
        val config = pluginConfig ?: AMUIPluginConfig()
        updatePluginConfig(context, config)
        pluginConfig = config
        return config
    }
}
