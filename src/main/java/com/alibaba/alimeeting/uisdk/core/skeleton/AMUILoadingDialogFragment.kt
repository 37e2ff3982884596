/*
 * Shows a frameless loading dialog with an optional tip text and a cancelable setting. Both can be
 * set before the view exists: they are kept in fields and applied in onCreateView, and setInfo
 * also updates a view that is already there. Dismissal is passed on to an optional
 * IAMUIDismissListener.
 */
package com.alibaba.alimeeting.uisdk.core.skeleton

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import com.alibaba.alimeeting.uisdk.R

class AMUILoadingDialogFragment : AppCompatDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.AliMeetingUI_Dialog_Progress)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.fragment_cloud_meeting_loading_dialog, null)
        // A null text leaves the tip visible without setting its text, while an empty text hides
        // it.
        infoText?.let {
            if (TextUtils.isEmpty(it)) {
                contentView.findViewById<TextView>(R.id.txtLoadingTips).visibility = View.GONE
            } else {
                contentView.findViewById<TextView>(R.id.txtLoadingTips).apply {
                    visibility = View.VISIBLE
                    text = infoText
                }
            }
        } ?: kotlin.run {
            contentView.findViewById<TextView>(R.id.txtLoadingTips).visibility = View.VISIBLE
        }

        // Calls super directly to apply the stored flag without storing it again, and the
        // outside-touch setting follows the same flag.
        super.setCancelable(dialogCancelable)
        dialog?.let {
            it.setCanceledOnTouchOutside(dialogCancelable)
            it.window?.let { window ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    // Clears translucent status on API 19 and above.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        return contentView
    }

    fun setInfo(text: String?): AMUILoadingDialogFragment {
        this.infoText = text
        view?.findViewById<TextView>(R.id.txtLoadingTips)?.apply {
            // Unlike onCreateView, this hides the tip for null as well as for an empty string.
            if (TextUtils.isEmpty(infoText))
                visibility = View.GONE
            else {
                visibility = View.VISIBLE
                this.text = infoText
            }
        }
        return this
    }

    private var dialogCancelable = true

    private var dismissListener: IAMUIDismissListener? = null
    fun setDismissListener(listener: IAMUIDismissListener?): AMUILoadingDialogFragment {
        dismissListener = listener
        return this
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss()
    }

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        // Stored so that onCreateView can apply it to a dialog that does not exist yet.
        dialogCancelable = cancelable
    }

    private var infoText: String? = null

    fun safeShow(activity: FragmentActivity?, tag: String?): AMUILoadingDialogFragment {
        AMUIBaseDialogFragment.safeShowFragment(activity, this, tag)
        return this
    }
}
