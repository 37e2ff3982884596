/*
 * Base bottom-sheet dialog fragment that opens its sheet expanded instead of collapsed. It reports
 * lifecycle and visibility changes to the shared page-event functions, but only when a subclass
 * makes enablePageEvent return true. It forwards dismissal to an optional listener. It also
 * manages a child loading dialog that is created lazily, reused, and dismissed when the view is
 * destroyed.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.FrameLayout
import com.alibaba.alimeeting.uisdk.core.onFragmentCreated
import com.alibaba.alimeeting.uisdk.core.onFragmentPageEnd
import com.alibaba.alimeeting.uisdk.core.onFragmentPageStart
import com.alibaba.alimeeting.uisdk.core.onFragmentPaused
import com.alibaba.alimeeting.uisdk.core.onFragmentResume
import com.alibaba.alimeeting.uisdk.core.onFragmentStarted
import com.alibaba.alimeeting.uisdk.core.onFragmentVisibleChange
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class AMUIBaseBottomSheetFragment : BottomSheetDialogFragment() {

  private var dismissListener: IAMUIDismissListener? = null

  private var mProgressDialog: AMUILoadingDialogFragment? = null // 弹窗

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (enablePageEvent()) {
      onFragmentCreated(this)
    }
  }

  override fun onStart() {
    super.onStart()
    val dialog = dialog
    if (dialog is BottomSheetDialog) {
      // Finds the material design_bottom_sheet container and takes its behavior. If the container
      // is absent, the behavior is null and the state is left unchanged.
      val behavior = dialog.delegate.findViewById<FrameLayout>(R.id.design_bottom_sheet)
          ?.let { BottomSheetBehavior.from(it) }
      // 默认展开，而不是折叠
      behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    if (enablePageEvent()) {
      onFragmentStarted(this)
    }
  }

  override fun onResume() {
    super.onResume()
    if (enablePageEvent()) {
      onFragmentResume(this)
      // Resume reports both a resume and a page start; onPause mirrors this with a pause and a
      // page end.
      onFragmentPageStart(this)
    }
  }

  override fun onPause() {
    super.onPause()
    if (enablePageEvent()) {
      onFragmentPaused(this)
      onFragmentPageEnd(this)
    }
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    if (enablePageEvent()) {
      onFragmentVisibleChange(this, isVisibleToUser)
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // context!! throws if the fragment is not attached yet.
    return BottomSheetDialog(context!!, getSheetTheme())
  }

  open fun getSheetTheme(): Int {
    return com.alibaba.alimeeting.uisdk.R.style.AliMeetingUI_BottomSheet_Custom
  }

  fun setDismissListener(listener: IAMUIDismissListener) {
    dismissListener = listener
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    dismissListener?.onDismiss()
  }

  protected fun showProgressDialog(str: String) {
    // Uses the overridden getUserVisibleHint, so the loader is skipped when this fragment or any
    // ancestor fragment is hidden.
    if (!userVisibleHint) {
      return
    }
    // One loader instance is reused; its text is updated even when it is not shown.
    mProgressDialog = mProgressDialog ?: AMUILoadingDialogFragment()
    mProgressDialog!!.setInfo(str)
    if (isVisible && !mProgressDialog!!.isAdded) {
      // showNow commits at once, so isAdded is already true on the next call and the loader is not
      // added twice.
      mProgressDialog!!.showNow(childFragmentManager, "progress_dialog")
    }
  }

  protected fun dismissDialog() {
    if (mProgressDialog != null && mProgressDialog!!.isAdded) {
      mProgressDialog!!.dismissAllowingStateLoss()
    }
  }

  open fun getFragmentName(): String {
    return javaClass.simpleName
  }

  open fun enablePageEvent(): Boolean {
    return false
  }

  protected open fun parentUserVisibleHint(): Boolean {
    // Walks up the parent chain: a visible parent with a hidden grandparent yields false. With no
    // parent at all the result is true.
    var fragment = parentFragment
    while (fragment != null) {
      if (!fragment.userVisibleHint) {
        return false
      }
      fragment = fragment.parentFragment
    }
    return true
  }

  override fun getUserVisibleHint(): Boolean {
    return super.getUserVisibleHint() && parentUserVisibleHint()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Closes the child loader together with the view, since it lives in childFragmentManager.
    dismissDialog()
  }
}
