/*
 * Bottom sheet whose dialog height comes from the subclass's updateFragmentHeight and is
 * recomputed and applied to the live dialog on configuration changes. It holds the last dialog
 * weakly so later calls can reach its window without keeping it alive. Three flags decide whether
 * the sheet should be dismissed rather than shown again when the fragment restarts. Those flags
 * cover a sheet that was not marked showing at pause time, or one that was cancelled. The first
 * start never dismisses.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.utils.BottomSheetParam
import com.alibaba.alimeeting.uisdk.utils.getBottomSheetHeight
import java.lang.ref.WeakReference

/**
 * describe: 固定高度对象
 */
abstract class AMUIFixedHeightBottomSheetFragment : AMUIBaseBottomSheetFragment() {

    /**
     * Weak so the fragment does not keep a finished dialog in memory.
     */
    private var lastDialog: WeakReference<Dialog>? = null

    /**
     * 标记当前{@link #onStart()}时候的显示状态
     */
    private var isDialogShowing: Boolean = false

    /**
     * Set on pause when nothing marked the dialog as showing, and by onCancelCalled. It is read
     * through the overridable needHideOnStart().
     */
    private var needHideOnStart: Boolean = false

    /**
     * Stays false until the first onStart ends, so the first start can never dismiss.
     */
    private var fragmentHasStart: Boolean = false

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelCalled()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDialogDismiss()
    }

    open fun onDialogDismiss() {

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The height is computed before the dialog is built; context!! requires the fragment to be
        // attached.
        val height = updateFragmentHeight(context!!)
        val dialog = AMUIFixedHeightBottomSheetDialog(
            context!!, getSheetTheme(), height
        )
        lastDialog = WeakReference<Dialog>(
            dialog
        )
        return dialog
    }

    override fun getSheetTheme(): Int {
        return R.style.AliMeetingUI_BottomSheet_Custom
    }

    override fun getTheme(): Int {
        return R.style.AliMeetingUI_BottomSheet_Custom
    }

    abstract fun updateFragmentHeight(context: Context): Int

    @SuppressLint("CommitTransaction")
    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // Both show variants mark the sheet as showing, so the next pause records that it should
        // come back.
        isDialogShowing = true
    }

    @SuppressLint("CommitTransaction")
    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        isDialogShowing = true
        return super.show(transaction, tag)
    }

    override fun onPause() {
        super.onPause()
        // After a show or a normal start, isDialogShowing is true, so this stores false and clears
        // the flag. The next start then sets the flag true again.
        needHideOnStart = !isDialogShowing
        isDialogShowing = false
    }

    override fun onStart() {
        super.onStart()
        // Dismisses only on a restart with a live dialog when needHideOnStart() says so; otherwise
        // it marks the sheet as showing.
        if (needHideOnStart() && fragmentHasStart && dialog !== null) {
            dismiss()
        } else {
            isDialogShowing = true
        }
        fragmentHasStart = true
    }

    internal fun removeContainerChild(root: View?) {
        if (lastDialog == null || root == null) {
            return
        }
        // Returns quietly if the dialog was collected or has no window.
        val dialog = lastDialog!!.get() ?: return
        val window = dialog.window ?: return
        val frameLayout = window.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        if (frameLayout is ViewGroup) {
            // Removes root only from the design_bottom_sheet container; a view with another parent
            // is left alone.
            frameLayout.removeView(root)
        }
    }

    open fun needHideOnStart(): Boolean {
        return needHideOnStart
    }

    open fun onCancelCalled() {
        needHideOnStart = true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateScreenOrientation(newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE)
        // Falls back to the application context from AliMeetingUIManager when detached; the !!
        // throws if that is null too.
        val context = context ?: AliMeetingUIManager.getAppContext()!!
        val heightPx = updateFragmentHeight(context)
        (lastDialog?.get() as? AMUIFixedHeightBottomSheetDialog)?.apply {
            updateDialogHeight(heightPx)
        }
    }

    open fun updateScreenOrientation(isLandSpace: Boolean) {
    }

    fun safeShow(activity: FragmentActivity, tag: String): AMUIFixedHeightBottomSheetFragment {
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag)
        return this
    }

    companion object {
        const val TAG = "FixedHeightBottomSheet"

        @JvmStatic
        fun getBottomSheetShowParam(context: Context, heightDp: Int): BottomSheetParam {
            // Delegates to getBottomSheetHeight with the caller's context and height in dp.
            return getBottomSheetHeight(context, heightDp)
        }
    }
}
