/*
 * Implements CallBackProxy as a frameless DialogFragment. activityForResult shows the fragment and
 * stores the intent, request code and callback. onResume then launches the stored intent once.
 * onActivityResult dismisses the fragment and offers the result to the callback before the default
 * handling.
 */
package com.alibaba.alimeeting.uisdk.core.proxy

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.alibaba.alimeeting.uisdk.R

/**
 * describe: 透明DialogFragment 用于捕获 {@link android.app.Activity#startActivityForResult} 的 onActivityResult 回调
 */
class DefCallBackProxy : DialogFragment(), CallBackProxy {
    private var mIntent: Intent? = null
    private var mRequestCode = 0
    var callBacks: CallBackProxy.ActivityCallBack? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(
            R.layout.fragment_cloud_meeting_transparent,
            null
        )
        setCancelable(true)
        return view
    }

    override fun onResume() {
        super.onResume()
        val intent = mIntent
        if (intent != null) {
            startActivityForResult(intent, mRequestCode)
            // Clearing stops a second launch when the fragment resumes again on return from the
            // launched activity.
            mIntent = null
            mRequestCode = 0
        }
    }

    override fun activityForResult(
        activity: FragmentActivity,
        callBack: CallBackProxy.ActivityCallBack?,
        intent: Intent?,
        requestCode: Int
    ) {
        if (!isVisible) {
            show(activity.supportFragmentManager, "callback_dialog")
        }
        // Setting these after show still works, because show commits its transaction
        // asynchronously and onResume runs later.
        mIntent = intent
        mRequestCode = requestCode
        callBacks = callBack
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        dismiss()
        if (callBacks != null) {
            // A true return means the callback handled the result, so the default handling is
            // skipped.
            if (callBacks!!.onActivityResult(this, requestCode, resultCode, data)) {
                return
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    public override fun dismiss() {
        // Only a visible fragment is dismissed; state loss is allowed so this also works after the
        // state is saved.
        if (isVisible) {
            dismissAllowingStateLoss()
        }
    }
}
