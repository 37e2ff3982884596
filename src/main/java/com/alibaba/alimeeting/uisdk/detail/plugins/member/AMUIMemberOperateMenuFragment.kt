/*
 * Bottom sheet that lists actions for one meeting member. Callers set the member and the menus
 * with setData, and the listener with setClickListener, before the sheet is shown. onCreateView
 * then builds one row per menu, choosing a spacer, switch or text layout by its type.
 * updateMenuItem works both before and after the rows exist, because it records the value and also
 * updates any live switch row it finds through the menuId tag.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins.member

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseBottomSheetFragment
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseDialogFragment
import com.alibaba.alimeeting.uisdk.detail.utils.getDisplayName
import com.alibaba.alimeeting.uisdk.utils.toPx
import com.alibaba.alimeeting.uisdk.widget.MeetingConfigSwitchView
import com.obravex.meeting.api.member.AMSDKMeetingClient

/**
 * 成员操作菜单：每个菜单项一行，文字项点击后关闭，开关项切换后保持打开
 */
class AMUIMemberOperateMenuFragment : AMUIBaseBottomSheetFragment() {

    private var client: AMSDKMeetingClient? = null
    /**
     * A null list passed to setData is stored as empty, so no rows are built.
     */
    private var menus: List<AMUIOperateMenu> = emptyList()
    private var clickListener: IAMUIClientMenuClickListener? = null

    /**
     * Switch states that arrived before the rows exist; applied when they are built.
     */
    private val pendingSwitchValues = HashMap<Int, Boolean>()

    /**
     * Must be called before onCreateView; rows are built from these values, and a later call does
     * not rebuild rows that already exist.
     */
    fun setData(client: AMSDKMeetingClient, menus: List<AMUIOperateMenu>?) {
        this.client = client
        this.menus = menus ?: emptyList()
    }

    fun setClickListener(listener: IAMUIClientMenuClickListener?) {
        clickListener = listener
    }

    /**
     * Sets the switch of the given menu to enable.
     */
    fun updateMenuItem(menuId: Int, enable: Boolean) {
        // The stored value overrides menu.configValue whenever the row is built later, e.g. after
        // the view is recreated.
        pendingSwitchValues[menuId] = enable
        // Before onCreateView the view is null, and a non-switch row fails the cast, so in both
        // cases only the map changes.
        val row = view?.findViewById<LinearLayout>(R.id.operateMenuContainer)?.findViewWithTag<View>(menuId)
        (row as? MeetingConfigSwitchView)?.setConfigChecked(enable)
    }

    fun safeShow(activity: FragmentActivity, tag: String) {
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_cloud_meeting_member_operate_menu, container, false)
        root.findViewById<TextView>(R.id.operateMenuTitle).text = client.getDisplayName()
        root.findViewById<TextView>(R.id.btnCancel).setOnClickListener { dismiss() }
        val menuContainer = root.findViewById<LinearLayout>(R.id.operateMenuContainer)
        menuContainer.removeAllViews()
        menus.forEach { menuContainer.addView(createMenuRow(inflater, menuContainer, it)) }
        return root
    }

    private fun createMenuRow(inflater: LayoutInflater, parent: ViewGroup, menu: AMUIOperateMenu): View {
        // Captured once, so each listener built below uses the member that was bound when its row
        // was created.
        val client = this.client
        // The when is an expression over the enum, so a new AMUIOperateMenuType value will not
        // compile until it gets a branch here.
        return when (menu.menuType) {
            AMUIOperateMenuType.TYPE_SPACE -> inflater.inflate(R.layout.layout_cloud_meeting_operate_menu_space, parent, false).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, menu.spaceHeightDp.toPx(context))
            }
            AMUIOperateMenuType.TYPE_CONFIG_SWITCH -> (inflater.inflate(R.layout.layout_cloud_meeting_operate_menu_switch, parent, false) as MeetingConfigSwitchView).apply {
                tag = menu.menuId
                setTitle(menu.title)
                setTitleTextColor(menu.titleColor)
                // A pending value from updateMenuItem takes priority over the menu's default.
                setConfigChecked(pendingSwitchValues[menu.menuId] ?: menu.configValue)
                // Switch rows keep the sheet open and forward the new checked state; nothing is
                // reported while no member is bound.
                setCheckedChangeListener(CompoundButton.OnCheckedChangeListener { button, isChecked ->
                    if (client != null) clickListener?.onClientMenuClicked(button, client, menu, isChecked)
                })
            }
            AMUIOperateMenuType.TYPE_TEXT -> inflater.inflate(R.layout.layout_cloud_meeting_menu_item_text, parent, false).apply {
                tag = menu.menuId
                findViewById<TextView>(R.id.itemTitle).apply {
                    text = menu.title
                    setTextColor(menu.titleColor)
                }
                setOnClickListener {
                    // Text rows always pass false as the checked flag, and they close the sheet
                    // even when no member or listener is set.
                    if (client != null) clickListener?.onClientMenuClicked(it, client, menu, false)
                    dismiss()
                }
            }
        }
    }
}
