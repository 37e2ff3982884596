/*
 * Binds a settings row to the current meeting's detail presenter and the config center: a beautify
 * switch, a save-traffic switch, a rate-meeting switch and a feedback button. Listeners are
 * attached once in init and look up the presenter from AMUISessionManager on each change. setUp,
 * also reached through notifyItemsChanged, pushes the current state into the switches and sets
 * visibility. The beautify and save-traffic listeners call the presenter only when the new checked
 * value differs from its current state, so a change that matches the presenter, such as one
 * applied by setUp, triggers no switch call.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.core.onModulePageEvent
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.utils.AMUISDKLogger
import com.alibaba.alimeeting.uisdk.widget.MeetingConfigSwitchView

internal class AMUIMeetingConfigSettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    init {
        itemView.findViewById<MeetingConfigSwitchView>(R.id.configBeautify).setCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Looked up on each change rather than held by the holder; with no presenter, the
                // change is logged and ignored.
                val curDetailPresenter = AMUISessionManager.getCurDetailPresenter()
                if (curDetailPresenter == null) {
                    AMUISDKLogger.w(this@AMUIMeetingConfigSettingsViewHolder, "AMUIMeetingMoreAction", "drop save traffic action as presenter is null")
                    return
                }
                // Example: a tap to false while isBeautifyOpen() is true calls
                // switchBeautify(false); a change to true while it is already open does nothing.
                if (isChecked != curDetailPresenter.isBeautifyOpen()) {
                    curDetailPresenter.switchBeautify(isChecked)
                }
            }
        })
        itemView.findViewById<MeetingConfigSwitchView>(R.id.configSaveTraffic).setCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                val curDetailPresenter = AMUISessionManager.getCurDetailPresenter()
                if (curDetailPresenter == null) {
                    AMUISDKLogger.w(this@AMUIMeetingConfigSettingsViewHolder, "AMUIMeetingMoreAction", "drop save traffic action as presenter is null")
                    return
                }
                if (isChecked != curDetailPresenter.isSaveTrafficOpen()) {
                    curDetailPresenter.switchSaveTraffic(isChecked, "userManual")
                }
            }
        })
        itemView.findViewById<MeetingConfigSwitchView>(R.id.configDisableRateMeeting).setCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // No comparison with stored state here, so each checked change stores the config,
                // records an open or close page event and notifies the UI controller when one
                // exists.
                AMUIConfigCenter.changeRateMeetingConfig(buttonView.context, isChecked)
                if (isChecked) {
                    onModulePageEvent("Page_MeetingMoreAction", "MeetingRateOpen")
                } else {
                    onModulePageEvent("Page_MeetingMoreAction", "MeetingRateClose")
                }
                AliMeetingUIManager.getUiController()?.onRateMeetingConfigChanged(isChecked)
            }
        })

        itemView.findViewById<TextView>(R.id.btnFeedBack).setOnClickListener {
            // Feedback handling is delegated to AMUIMeetingMoreActionFragment, which receives this
            // holder and the tapped view.
            AMUIMeetingMoreActionFragment.handleFeedbackAction(this, it)
        }
    }

    fun notifyItemsChanged() {
        setUp()
    }

    fun setUp() {
        // With no current presenter the whole refresh is skipped, leaving every switch and the
        // feedback button as they were.
        AMUISessionManager.getCurDetailPresenter()?.run {

            val beautifyEnable = isBeautifyEnable()
            // Outcomes: with no publisher or video off, the switch is disabled and checked only if
            // beautify is both enabled and open; with video on and beautify enabled, it is enabled
            // and mirrors isBeautifyOpen(); with video on but beautify not enabled, it is disabled
            // and unchecked.
            if (publisherClient == null || publisherClient?.isVideoOn == false) {
                // 没有发布开启视频的时候无法支持美颜设置 先屏蔽了入口
                itemView.findViewById<MeetingConfigSwitchView>(R.id.configBeautify).apply {
                    isEnabled = false
                    setConfigChecked(beautifyEnable && isBeautifyOpen())
                }
            } else {
                if (beautifyEnable) {
                    itemView.findViewById<MeetingConfigSwitchView>(R.id.configBeautify).run {
                        isEnabled = true
                        setConfigChecked(isBeautifyOpen())
                    }
                } else {
                    itemView.findViewById<MeetingConfigSwitchView>(R.id.configBeautify).run {
                        isEnabled = false
                        setConfigChecked(false)
                    }
                }
            }

            val isSaveTraffic = isSaveTrafficOpen()
            itemView.findViewById<MeetingConfigSwitchView>(R.id.configSaveTraffic).setConfigChecked(isSaveTraffic)

            // The switch shows only when manual change is allowed. Checked means rating is
            // enabled, matching the listener, which logs MeetingRateOpen on true.
            if (AMUIConfigCenter.manualChangeRateMeetingConfigEnabled()) {
                itemView.findViewById<MeetingConfigSwitchView>(R.id.configDisableRateMeeting).run {
                    setConfigChecked(AMUIConfigCenter.isRateMeetingEnabled(itemView.context))
                    visibility = View.VISIBLE
                }
            } else {
                itemView.findViewById<MeetingConfigSwitchView>(R.id.configDisableRateMeeting).run {
                    visibility = View.GONE
                }
            }

            // TextUtils.isEmpty treats null as empty, so a missing join config or a null URL also
            // hides the feedback button.
            if (TextUtils.isEmpty(AMUISessionManager.getCurJoinConfig()?.feedBackUrl)) {
                itemView.findViewById<TextView>(R.id.btnFeedBack).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.btnFeedBack).visibility = View.VISIBLE
            }
        }
    }
}
