/*
 * Hosts the horizontal action menu inside a cell. setUp adds the item spacing once. It then
 * creates an adapter over the navigation bar manager, only on the first successful call, and
 * installs it with a horizontal LinearLayoutManager. notifyItemsChanged rebinds every row after
 * the plugin list or a plugin's config changes.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.detail.widget.AMUINavigationBarManager
import com.alibaba.alimeeting.uisdk.utils.toPx

class AMUIActionPluginsCellViewHolder(itemView: View, private var pluginActionDelegate: IAMUIPluginClickListener?) : RecyclerView.ViewHolder(itemView) {

    private var pluginAdapter: AMUIActionMenuAdapter? = null

    fun notifyItemsChanged() {
        pluginAdapter?.notifyDataSetChanged()
        itemView.findViewById<RecyclerView>(R.id.actionMenus).invalidate()
    }

    fun setUp() {
        val context = itemView.context
        itemView.findViewById<RecyclerView>(R.id.actionMenus).run {
            // The count check keeps repeated setUp calls from stacking extra spacing. The value 12
            // is converted by toPx.
            if (itemDecorationCount == 0) addItemDecoration(AMUIActionIconMenuDecoration(12.toPx(context)))
        }

        // Without a manager instance, setUp stops here and leaves no adapter. notifyItemsChanged
        // then only invalidates the list.
        val navBarMgr = AMUINavigationBarManager.instance() ?: return
        // The adapter is reused across setUp calls, so it keeps the delegate it was built with.
        // release clears only this holder's copy.
        val actionAdapter = this.pluginAdapter ?: AMUIActionMenuAdapter(context, navBarMgr, pluginActionDelegate)
        this.pluginAdapter = actionAdapter

        itemView.findViewById<RecyclerView>(R.id.actionMenus).run {
            adapter = this@AMUIActionPluginsCellViewHolder.pluginAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        }
    }

    fun release() {
        pluginActionDelegate = null
    }
}
