/*
 * Keeps the meeting's navigation-bar action plugins as a list with unique plugin ids, sorted by
 * ascending priority, and exposes LiveData for a remind flag and a plugin status. The LiveData is
 * typed read-only and cast back to MutableLiveData internally when it is set. Because every add
 * re-sorts the list, index lookups through getPlugin(Int) follow priority order. The per-session
 * instance is fetched through AMUISessionManager.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.detail.plugins.IAMUIActionPlugin

/**
 * AMUINavigationBarManager
 */
class AMUINavigationBarManager {
  val hasRemindLiveData: LiveData<Boolean> = MutableLiveData()
  val pluginStatusLiveData: LiveData<Boolean> = MutableLiveData()
  private val meetingActions = arrayListOf<IAMUIActionPlugin>()
  /**
   * Orders plugins by ascending priority, so a priority of 10 sorts before 30.
   */
  private val menuComparator: Comparator<IAMUIActionPlugin> by lazy {
    Comparator<IAMUIActionPlugin> { o1: IAMUIActionPlugin, o2: IAMUIActionPlugin ->
      o1.getPriority().compareTo(o2.getPriority())
    }
  }

  fun onMeetingJoined() {

  }

  /**
   * An existing plugin with the same id is replaced. The sort is stable, so among equal priorities
   * the newest plugin goes last.
   */
  fun addMoreActionPlugin(actionPlugin: IAMUIActionPlugin) {
    meetingActions.firstOrNull {
      it.getPluginId() == actionPlugin.getPluginId()
    }?.let {
      meetingActions.remove(it)
    }
    meetingActions.add(actionPlugin)
    meetingActions.sortWith(menuComparator)
  }

  /**
   * An unknown id does nothing.
   */
  fun removeMoreActionPlugin(pluginId: String) {
    meetingActions.firstOrNull {
      it.getPluginId() == pluginId
    }?.let {
      meetingActions.remove(it)
    }
  }

  fun setRemindFlag(hasRemind: Boolean) {
    (hasRemindLiveData as MutableLiveData<Boolean>).value = hasRemind
  }

  /**
   * An index outside 0 until pluginSize() throws.
   */
  fun getPlugin(pluginIndex: Int): IAMUIActionPlugin {
    return meetingActions[pluginIndex]
  }

  fun getPlugin(pluginId: String): IAMUIActionPlugin? {
    return meetingActions.firstOrNull {
      it.getPluginId() == pluginId
    }
  }

  /**
   * Returns the backing list itself, so later adds and removes show through it.
   */
  fun getActionPlugins(): List<IAMUIActionPlugin> {
    return meetingActions
  }

  fun pluginSize(): Int {
    return meetingActions.size
  }

  /**
   * Only clears the plugins; the LiveData values stay as they were.
   */
  fun release() {
    meetingActions.clear()
  }

  companion object {
    const val PRIORITY_MEMBER_MANAGER = 10
    const val PRIORITY_SCREEN_SHARE = 20
    const val PRIORITY_CHAT = 30
    const val PRIORITY_EMOJI = 40

    fun instance(): AMUINavigationBarManager? {
      return AMUISessionManager.getManager(AMUINavigationBarManager::class.java)
    }
  }
}
