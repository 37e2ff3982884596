/*
 * Contract for starting an activity for a result on behalf of a FragmentActivity. The result goes
 * to an ActivityCallBack, whose true return means it consumed the result.
 */
package com.alibaba.alimeeting.uisdk.core.proxy

import android.content.Intent
import androidx.fragment.app.FragmentActivity

interface CallBackProxy {
    fun activityForResult(
        activity: FragmentActivity,
        callBack: ActivityCallBack?,
        intent: Intent?,
        requestCode: Int
    )

    fun dismiss()

    interface ActivityCallBack {
        fun onActivityResult(
            proxy: CallBackProxy,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ): Boolean
    }
}
