/*
 * Shows a dialog that lets the user leave the meeting, and also finish it when the config center
 * reports host permission. It reports the choice through the listener passed to setLeaveListener.
 * onCreateView inflates the layout, then populateViewContent fills in the title, the hint and the
 * menu rows; each row is built by addMenu, which runs its action and then dismisses. The cancel
 * button and every menu action set isLeaveActionHandled before dismissing, so onDismiss reports a
 * non-user dismissal only when none of them ran.
 */
package com.alibaba.alimeeting.uisdk.detail.plugins

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.core.skeleton.AMUIBaseDialogFragment
import com.alibaba.alimeeting.uisdk.detail.utils.AMUIConfigCenter
import com.alibaba.alimeeting.uisdk.utils.clickBounce
import com.alibaba.alimeeting.uisdk.utils.toPx

class AMUILeaveMeetingFragment : AMUIBaseDialogFragment() {

    /**
     * Read once when the instance is constructed, so the title, message and finish row all follow
     * the permission as it was at that moment.
     */
    private val isPublishHost = AMUIConfigCenter.hasHostPermission()

    interface IAMUILeaveMeetingListener {

        fun onLeaveMeetingClick(view: View)

        fun onFinishMeetingClick(view: View)

        fun onLeaveFragmentDismiss(userAction: Boolean)
    }

    private var mLeaveMeetingListener: IAMUILeaveMeetingListener? = null

    /**
     * Suppresses the onLeaveFragmentDismiss(false) call in onDismiss once cancel or a menu row has
     * handled the close.
     */
    private var isLeaveActionHandled: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_cloud_meeting_leave_meeting, container, false)
        populateViewContent(inflater, root)
        // dialog!! throws if no dialog exists at this point; back presses and outside taps are
        // disabled, so the dialog closes only through its buttons or a dismiss from code.
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)
        return root
    }

    fun setLeaveListener(listener: IAMUILeaveMeetingListener?) {
        this.mLeaveMeetingListener = listener
    }

    private fun populateViewContent(inflater: LayoutInflater, view: View) {
        val activityContext = view.context

        view.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            // Cancel reports a user dismissal itself and sets the flag first, so the dismiss that
            // follows does not also report false.
            isLeaveActionHandled = true
            mLeaveMeetingListener?.onLeaveFragmentDismiss(true)
            dismiss()
        }
        view.findViewById<TextView>(R.id.dialogTitle).text = getDialogTitle(activityContext)
        view.findViewById<TextView>(R.id.dialogHint).text = getDialogMsg(activityContext)

        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 49.toPx(activityContext))
        // Clearing the container leaves only the rows added below: one row for non-hosts, two for
        // hosts.
        view.findViewById<LinearLayout>(R.id.menuContainer).removeAllViews()

        addMenu(inflater, activityContext, view.findViewById(R.id.menuContainer), layoutParams, R.color.cloud_meeting_operate_menu_high_light, R.string.cloud_meeting_leave_meeting_leave) {
            // Set inside the action because addMenu calls dismiss() right after it, and onDismiss
            // must already see the flag as true.
            isLeaveActionHandled = true
            mLeaveMeetingListener?.onLeaveMeetingClick(it)
        }

        if (isPublishHost) {
            addMenu(inflater, activityContext, view.findViewById(R.id.menuContainer), layoutParams, R.color.cloud_meeting_operate_menu_warning, R.string.cloud_meeting_leave_meeting_finish) {
                isLeaveActionHandled = true
                mLeaveMeetingListener?.onFinishMeetingClick(it)
            }
        }
    }

    /**
     * Inflates one text row with the given color and string resource at 16sp, then attaches the
     * tap handler to the title view rather than the whole row.
     */
    private fun addMenu(inflater: LayoutInflater, context: Context, parent: LinearLayout,
                        layoutParams: LinearLayout.LayoutParams, menuColor: Int, menuTitle: Int, action: (view: View) -> Unit) {
        val item = inflater.inflate(R.layout.layout_cloud_meeting_menu_item_text, parent, false) as LinearLayout
        val itemTitle = item.findViewById<TextView>(R.id.itemTitle)
        itemTitle.setTextColor(ContextCompat.getColor(context, menuColor))
        itemTitle.text = context.getString(menuTitle)
        itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        parent.addView(item, layoutParams)
        itemTitle.clickBounce(View.OnClickListener {
            action(it)
            // The action runs before dismiss, so any flag it sets is in place before the dismissal
            // is handled.
            dismiss()
        })
    }

    /**
     * Hosts get the leave-or-finish wording; everyone else gets the plain leave wording, matching
     * whether the finish row is added.
     */
    private fun getDialogTitle(context: Context): String {
        return if (isPublishHost) {
            context.getString(R.string.cloud_meeting_leave_meeting_title_leave_finish)
        } else {
            context.getString(R.string.cloud_meeting_leave_meeting_title_leave)
        }
    }

    private fun getDialogMsg(context: Context): String {
        return if (isPublishHost) {
            context.getString(R.string.cloud_meeting_leave_meeting_msg_leave_finish)
        } else {
            context.getString(R.string.cloud_meeting_leave_meeting_msg_leave)
        }
    }

    override fun safeShow(activity: FragmentActivity, tag: String) {
        safeShowFragment(activity, this, tag)
    }

    /**
     * super runs first, then a false callback goes out only for closes that no button handled.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        if (!isLeaveActionHandled) {
            mLeaveMeetingListener?.onLeaveFragmentDismiss(false)
        }
    }
}
