/*
 * Creates a new Tips2ClickListener bound to the given tips model each time it is invoked.
 */
package com.alibaba.alimeeting.uisdk.detail

import android.view.View

internal class Tips2ClickListenerProvider(val model: AMUIMeetingDetailActivity.AMUITipsViewModel) :
    Function0<View.OnClickListener> {
    override fun invoke(): View.OnClickListener {
        return Tips2ClickListener(this)
    }
}
