/*
 * Base fragment that reports create, start, resume, pause and visibility-hint changes to the
 * shared page-trace functions. A subclass can stop these reports by making ignorePageTrace return
 * true. It also offers safeShow through AMUIBaseDialogFragment.safeShowFragment.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.alibaba.alimeeting.uisdk.core.onFragmentCreated
import com.alibaba.alimeeting.uisdk.core.onFragmentPaused
import com.alibaba.alimeeting.uisdk.core.onFragmentResume
import com.alibaba.alimeeting.uisdk.core.onFragmentStarted
import com.alibaba.alimeeting.uisdk.core.onFragmentVisibleChange

open class AMUIBaseFragment : Fragment() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (!ignorePageTrace()) {
      onFragmentCreated(this)
    }
  }

  override fun onStart() {
    super.onStart()
    if (!ignorePageTrace()) {
      onFragmentStarted(this)
    }
  }

  override fun onStop() {
    super.onStop()
  }

  override fun onResume() {
    super.onResume()
    if (!ignorePageTrace()) {
      onFragmentResume(this)
    }
  }

  override fun onPause() {
    super.onPause()
    if (!ignorePageTrace()) {
      onFragmentPaused(this)
    }
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    if (!ignorePageTrace()) {
      onFragmentVisibleChange(this, isVisibleToUser)
    }
  }

  /**
   * description: 安全的显示该Fragment
   *
   * @param activity 依附的Activity
   * @param tag 弹窗的Tag
   */
  fun safeShow(activity: FragmentActivity?, tag: String?) {
    // Passes this fragment to the shared helper; a null activity or tag is handed over unchanged.
    AMUIBaseDialogFragment.safeShowFragment(activity, this, tag)
  }

  open fun getFragmentName(): String {
    return this.javaClass.simpleName
  }

  /**
   * Tracing is on by default here, unlike AMUIBaseBottomSheetFragment, whose enablePageEvent
   * defaults to false.
   */
  protected open fun ignorePageTrace(): Boolean {
    return false
  }
}
