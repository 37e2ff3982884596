/*
 * Builds the rows of the more-actions panel: a plugin cell row, an optional host-manager row and a
 * meeting-config row. Both the row count and the view types come from AMUIConfigCenter's host
 * flags. Each holder fills itself through setUp, and plugin cell holders are released when
 * recycled.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter

internal class AMUIMoreActionMenusAdapter(
    private val context: Context,
    private val pluginActionDelegate: IAMUIPluginClickListener,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type keys returned by getItemViewType and switched on in onCreateViewHolder.
     */
    companion object {
        const val TYPE_ACTION_PLUGIN = 11
        const val TYPE_ACTION_HOST_MANAGER = 12
        const val TYPE_MEETING_CONFIG = 13
    }

    /**
     * With host enabled and host permission, positions 0, 1 and 2 map to plugins, host manager and
     * config. Otherwise positions 0 and 1 map to plugins and config. Any other position falls back
     * to the plugin type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (AMUIConfigCenter.isHostEnabled() && AMUIConfigCenter.hasHostPermission()) {
            when (position) {
                0 -> TYPE_ACTION_PLUGIN
                1 -> TYPE_ACTION_HOST_MANAGER
                2 -> TYPE_MEETING_CONFIG
                else -> TYPE_ACTION_PLUGIN
            }
        } else {
            when (position) {
                0 -> TYPE_ACTION_PLUGIN
                1 -> TYPE_MEETING_CONFIG
                else -> TYPE_ACTION_PLUGIN
            }
        }

    }

    /**
     * Any type other than host manager or config, including TYPE_ACTION_PLUGIN, inflates the
     * plugin cell, which receives the click delegate.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ACTION_HOST_MANAGER -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.layout_cloud_meeting_more_action_host_manager, parent, false)
                AMUIHostPermissionSettingsViewHolder(view)
            }
            TYPE_MEETING_CONFIG -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.layout_cloud_meeting_more_action_meeting_configs, parent, false)
                AMUIMeetingConfigSettingsViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.layout_cloud_meeting_more_action_cell_plugins, parent, false)
                AMUIActionPluginsCellViewHolder(view, pluginActionDelegate)
            }
        }
    }

    /**
     * Must use the same condition as getItemViewType. If the host flags change, the adapter has to
     * be notified so the count and types stay in step.
     */
    override fun getItemCount(): Int {
        return if (AMUIConfigCenter.isHostEnabled() && AMUIConfigCenter.hasHostPermission()) 3 else 2
    }

    /**
     * Binding ignores position; each holder refreshes itself through its own setUp.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is AMUIHostPermissionSettingsViewHolder) {
            viewHolder.setUp()
        } else if (viewHolder is AMUIActionPluginsCellViewHolder) {
            viewHolder.setUp()
        } else if (viewHolder is AMUIMeetingConfigSettingsViewHolder) {
            viewHolder.setUp()
        }
    }

    /**
     * Only plugin cell holders get release on recycle; other holders are not touched.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is AMUIActionPluginsCellViewHolder) {
            holder.release()
        }
    }
}
