/*
 * Binds one action-menu row to a plugin's config and forwards taps on the row to a click listener.
 * setUp stores the plugin and listener, fills in the title, icon, badge dot and badge text from
 * the plugin's config, and registers the holder as the row's click handler. onClick hands the
 * stored plugin and the row view to the listener. release clears both references, so a recycled
 * row ignores taps until setUp runs again.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.R

class AMUIActionIconMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    private var curPlugin: IAMUIActionPlugin? = null
    private var curListener: IAMUIPluginClickListener? = null

    fun setUp(plugin: IAMUIActionPlugin?, listener: IAMUIPluginClickListener?) {
        this.curPlugin = plugin
        this.curListener = listener

        val pluginConfig = plugin?.getPluginConfig(itemView.context)
        if (pluginConfig != null) {
            itemView.findViewById<TextView>(R.id.menuTitle).text = pluginConfig.title
            // A value of -1 means there is no icon. INVISIBLE still keeps the icon's space in the
            // layout, which GONE would not.
            if (pluginConfig.iconRes == -1) {
                itemView.findViewById<ImageView>(R.id.menuIcon).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.menuIcon).setBackgroundResource(pluginConfig.iconRes)
                itemView.findViewById<ImageView>(R.id.menuIcon).visibility = View.VISIBLE
            }

            // The badge dot and the badge text are set independently, so a row can show both, one,
            // or neither.
            if (pluginConfig.badgeFlag) {
                itemView.findViewById<ImageView>(R.id.menuBadgeFlag).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.menuBadgeFlag).visibility = View.GONE
            }
            // TextUtils.isEmpty treats null as empty, so a null badge hides the text as well.
            if (TextUtils.isEmpty(pluginConfig.badge)) {
                itemView.findViewById<TextView>(R.id.menuBadge).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.menuBadge).text = pluginConfig.badge
                itemView.findViewById<TextView>(R.id.menuBadge).visibility = View.VISIBLE
            }
        }
        itemView.setOnClickListener(this)
    }

    fun release() {
        this.curPlugin = null
        this.curListener = null
    }

    override fun onClick(v: View?) {
        // A released or never-bound holder has no plugin, so the tap is dropped. If the listener
        // is null, the tap is also dropped silently.
        curPlugin ?: return
        curListener?.onPluginClicked(curPlugin!!, itemView)
    }
}
