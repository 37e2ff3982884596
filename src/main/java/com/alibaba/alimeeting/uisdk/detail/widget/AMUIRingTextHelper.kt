/*
 * Animates a ringing label by cycling through four strings with zero to three trailing dots on an
 * Rx timer whose ticks are delivered on the main thread. The label starts hidden. show restarts
 * the timer and reveals the label, and hide disposes the timer and hides it again.
 */
package com.alibaba.alimeeting.uisdk.detail.widget

import android.view.View
import android.widget.TextView
import com.alibaba.alimeeting.uisdk.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * AMUIRingTextHelper
 */

class AMUIRingTextHelper(private var ringText: TextView) {
  private var task: Disposable? = null
  private var ringSteps: Array<String>
  private var curStep = 0

  init {
    val str = ringText.context.getString(R.string.cloud_meeting_is_ring)
    // Dots and spaces are padded to equal length so the text width does not jump between steps.
    ringSteps = arrayOf("$str   ", "$str.  ", "$str.. ", "$str...")
    ringText.text = ringSteps[0]
    hide()
  }

  fun show() {
    task?.dispose()
    // The first tick comes after 500 ms and later ticks every 1000 ms, stepping through 1, 2, 3
    // and then wrapping to 0.
    task = Observable.interval(500, 1000, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          curStep++
          if (curStep >= ringSteps.size) {
            curStep = 0
          }
          ringText.text = ringSteps[curStep]
        }
    ringText.visibility = View.VISIBLE
  }

  /**
   * curStep is not reset here, so the next show resumes from the last step.
   */
  fun hide() {
    task?.dispose()
    ringText.visibility = View.GONE
  }

}
