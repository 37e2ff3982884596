/*
 * Feeds a RecyclerView with one icon row per plugin held by the navigation bar manager. The item
 * count and each row's plugin are read from the manager on every call. After the manager's plugins
 * change, the adapter has to be notified, or the list goes out of step. Every row shares the
 * single optional listener given here.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.widget.AMUINavigationBarManager

class AMUIActionMenuAdapter(val context: Context, val navigationManager: AMUINavigationBarManager, val listener: IAMUIPluginClickListener? = null) : RecyclerView.Adapter<AMUIActionIconMenuViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AMUIActionIconMenuViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.layout_cloud_meeting_action_menu_item_with_icon, parent, false)
        return AMUIActionIconMenuViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return navigationManager.pluginSize()
    }

    override fun onBindViewHolder(holder: AMUIActionIconMenuViewHolder, index: Int) {
        holder.setUp(navigationManager.getPlugin(index), listener)
    }

    /**
     * Clears the holder's plugin and listener so a recycled row keeps no stale references until it
     * is bound again.
     */
    override fun onViewRecycled(holder: AMUIActionIconMenuViewHolder) {
        super.onViewRecycled(holder)
        holder.release()
    }

}
