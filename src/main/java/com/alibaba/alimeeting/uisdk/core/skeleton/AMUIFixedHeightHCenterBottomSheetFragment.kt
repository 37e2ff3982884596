/*
 * Shows a bottom-sheet dialog whose content sits in a card that is pinned to the bottom, centred
 * horizontally and limited in width. Subclasses supply the content through
 * createContentViewInternal and the height through updateFragmentHeight. onCreateDialog builds the
 * dialog with that height and keeps a weak reference to it. onCreateView wraps the content in a
 * shared layout, and checkContentView sizes the card from the screen data in AMUISessionManager.
 * On a configuration change, the width is redone and the new height is pushed into the live
 * dialog. The show overloads, onPause and onStart share flags that decide whether a restarted
 * sheet dismisses itself.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.alibaba.alimeeting.uisdk.R
import com.alibaba.alimeeting.uisdk.api.AliMeetingUIManager
import com.alibaba.alimeeting.uisdk.core.AMUISessionManager
import com.alibaba.alimeeting.uisdk.utils.BottomSheetParam
import com.alibaba.alimeeting.uisdk.utils.getBottomSheetHeight
import com.alibaba.alimeeting.uisdk.utils.toPx
import java.lang.ref.WeakReference
import kotlin.math.abs

abstract class AMUIFixedHeightHCenterBottomSheetFragment : AMUIBaseBottomSheetFragment() {

    /**
     * Set in onPause when isDialogShowing was false, meaning neither show nor onStart ran since
     * the previous pause, and also set by onCancelCalled; onStart reads it through the overridable
     * needHideOnStart().
     */
    private var needHideOnStart = false
    /**
     * Stays false through the first onStart, so a newly shown sheet never dismisses itself on its
     * first start.
     */
    private var fragmentHasStart = false

    //override 这个给 Dialog 设置 Theme
    override fun getSheetTheme(): Int = R.style.AliMeetingUI_BottomSheet_HorizontalCenter
    override fun getTheme(): Int {
        return R.style.AliMeetingUI_BottomSheet_HorizontalCenter
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelCalled()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDialogDismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val height = updateFragmentHeight(context!!)
        // The dialog gets its height when it is built, and mLastDialog keeps it for later height
        // updates and for removeContainerChild.
        return AMUIFixedHeightBottomSheetDialog(context!!, getSheetTheme(), height).also {
            mLastDialog = WeakReference(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_cloud_meeting_center_horizontal, container, false) as ViewGroup
        rootView.apply {
            // The area outside the card dismisses the sheet when tapped.
            findViewById<View>(R.id.clickArea).setOnClickListener {
                dismiss()
            }
            createContentViewInternal(inflater, this).also {
                findViewById<CardView>(R.id.contentLayout).addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
        // Runs before the view is returned, so the card has its width and margins before its first
        // layout.
        checkContentView(rootView)
        return rootView
    }

    private var isDialogShowing = false

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        isDialogShowing = true
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        isDialogShowing = true
        return super.show(transaction, tag)
    }

    override fun onPause() {
        super.onPause()
        // 记录这个以决策是否需要在 onStart 的时候隐藏
        needHideOnStart = !isDialogShowing
        isDialogShowing = false
    }

    override fun onStart() {
        super.onStart()
        // A pause followed by a resume and then a second pause, with no onStart in between, leaves
        // isDialogShowing false, so the next start dismisses the sheet.
        if (needHideOnStart() && fragmentHasStart && dialog != null) {
            dismiss()
        } else {
            isDialogShowing = true
        }
        fragmentHasStart = true
    }

    open fun checkContentView(parent: View) {
        val content = parent.findViewById<View>(R.id.contentLayout)
        if (content == null) {
            return
        }
        val ctx = content.context
        val maxWidth = getMaxWidth(ctx)
        val layoutParams = content.layoutParams
        // Reuses the card's RelativeLayout params when it has them; otherwise it starts from
        // maxWidth by WRAP_CONTENT.
        val relativeLp = layoutParams as? RelativeLayout.LayoutParams ?: RelativeLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        var horizontalMargin = 0
        if (AMUISessionManager.isScreenLand()) {
            // Example: if getMaxWidth returns 800 and the longer screen side is 2000, each side
            // gets a margin of 600; margins below 16.toPx are dropped to 0.
            horizontalMargin = (AMUISessionManager.getScreenMaxPixels() - maxWidth) / 2
            if (horizontalMargin < 16.toPx(context)) {
                horizontalMargin = 0
            }
            relativeLp.width = maxWidth
        } else {
            // Example with maxWidth 800: a shorter side of 1080 gives a delta of 280, which is
            // more than 160, so the margins are 140 and the width is 800; a shorter side of 900
            // gives 100, which leaves the margins at 0 and the width unchanged.
            val delta = abs(AMUISessionManager.getScreenMinPixels() - maxWidth)
            if (delta > maxWidth / 5) {
                horizontalMargin = delta / 2
                relativeLp.width = maxWidth
            }
        }
        relativeLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        relativeLp.marginEnd = horizontalMargin
        relativeLp.marginStart = horizontalMargin
        content.layoutParams = relativeLp
    }

    open fun getMaxWidth(context: Context): Int {
        return 400.toPx(context)
    }

    open fun onDialogDismiss() {

    }

    abstract fun updateFragmentHeight(context: Context): Int

    open fun needHideOnStart(): Boolean {
        return needHideOnStart
    }

    open fun onCancelCalled() {
        this.needHideOnStart = true
    }

    abstract fun createContentViewInternal(inflater: LayoutInflater, parent: ViewGroup): View

    open fun updateScreenOrientation(isLandSpace: Boolean) {
        // Posted so that the width check runs after the new configuration has been applied to the
        // view; the branch is chosen by AMUISessionManager.isScreenLand().
        view?.let { it.post { checkContentView(it) } }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateScreenOrientation(newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        // Falls back to the app context when the fragment is detached, so the height can still be
        // computed.
        val context = this.context ?: AliMeetingUIManager.getAppContext()
        if (context != null) {
            val height = updateFragmentHeight(context)
            (mLastDialog?.get() as? AMUIFixedHeightBottomSheetDialog)?.updateDialogHeight(height)
        }
    }

    internal fun removeContainerChild(root: View?) {
        if (mLastDialog != null && root != null && mLastDialog != null) {
            // Detaches root from the Material bottom-sheet container inside the last dialog's
            // window, if that container is a ViewGroup.
            mLastDialog?.get()?.window?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let {
                if (it is ViewGroup) {
                    it.removeView(root)
                }
            }
        }
    }

    /**
     * A weak reference, so the fragment does not keep its dialog reachable; get() can return null.
     */
    private var mLastDialog: WeakReference<Dialog>? = null

    /**
     * Returns this, so it can be chained after construction.
     */
    fun safeShow(activity: FragmentActivity, tag: String): AMUIFixedHeightHCenterBottomSheetFragment {
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag)
        return this
    }

    companion object {

        const val TAG = "FixedHeightBottomSheet"

        @JvmStatic
        fun getBottomSheetShowParam(context: Context, heightDp: Int): BottomSheetParam {
            return getBottomSheetHeight(context, heightDp)
        }
    }
}
